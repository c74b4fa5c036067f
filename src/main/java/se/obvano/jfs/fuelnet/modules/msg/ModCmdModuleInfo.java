package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

/**
 * A module's answer when it has taken its module number: its type as the firmware reports it and
 * its firmware version. Data: code, type, major version, minor version.
 */
public final class ModCmdModuleInfo extends ModuleMsg
{
	public static final byte CODE = 0x03;

	public ModCmdModuleInfo(final int moduleNumber, final int moduleType, final int majorVersion, final int minorVersion)
	{
		super(moduleNumber, MODULE_PORT, true, MsgType.MODULE_CMD, new byte[] {CODE, (byte) moduleType, (byte) majorVersion, (byte) minorVersion});
	}

	/**
	 * Returns the type number the firmware reports.
	 */
	public int getModuleType()
	{
		return getData()[1] & 0xFF;
	}

	/**
	 * Returns the firmware version as major.minor.
	 */
	public @NotNull String getFirmwareVersion()
	{
		final byte[] data = getData();
		return (data[2] & 0xFF) + "." + (data[3] & 0xFF);
	}

	@Override
	protected @NotNull String describe()
	{
		return "module type " + getModuleType() + ", firmware " + getFirmwareVersion();
	}
}
