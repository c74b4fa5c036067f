package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

/**
 * Data to or from a port of a module (up to 8 bytes).
 */
public final class PortData extends ModuleMsg
{
	public PortData(final int moduleNumber, final int portNumber, final boolean toServer, final @NotNull byte[] data)
	{
		super(moduleNumber, portNumber, toServer, MsgType.DATA, data);
	}

	/**
	 * Returns data from the FNS for a port of a module.
	 *
	 * @param portNumber the port index, 0 = the first port
	 */
	public static @NotNull PortData createFromServer(final int moduleNumber, final int portNumber, final @NotNull byte[] data)
	{
		return new PortData(moduleNumber, portNumber, false, data);
	}
}
