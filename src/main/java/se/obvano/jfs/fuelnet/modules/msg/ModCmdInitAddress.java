package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the address set-up: every module forgets its module number and counts the
 * {@link ModCmdLockAddress} requests that follow. Sent to {@link ModuleMsg#BROADCAST}.
 */
public final class ModCmdInitAddress extends ModuleMsg
{
	public static final byte CODE = 0x01;

	ModCmdInitAddress(final int moduleNumber, final boolean toServer)
	{
		super(moduleNumber, MODULE_PORT, toServer, MsgType.MODULE_CMD, new byte[] {CODE});
	}

	public static @NotNull ModCmdInitAddress createRequest()
	{
		return new ModCmdInitAddress(BROADCAST, false);
	}

	@Override
	protected @NotNull String describe()
	{
		return "init address";
	}
}
