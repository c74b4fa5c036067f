package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

/**
 * Ends one step of the address set-up: the module that got the address pulse since the last step
 * takes the number of lock requests since {@link ModCmdInitAddress} as its module number and
 * answers with a {@link ModCmdModuleInfo}. Sent to {@link ModuleMsg#BROADCAST}.
 */
public final class ModCmdLockAddress extends ModuleMsg
{
	public static final byte CODE = 0x02;

	ModCmdLockAddress(final int moduleNumber, final boolean toServer)
	{
		super(moduleNumber, MODULE_PORT, toServer, MsgType.MODULE_CMD, new byte[] {CODE});
	}

	public static @NotNull ModCmdLockAddress createRequest()
	{
		return new ModCmdLockAddress(BROADCAST, false);
	}

	@Override
	protected @NotNull String describe()
	{
		return "lock address";
	}
}
