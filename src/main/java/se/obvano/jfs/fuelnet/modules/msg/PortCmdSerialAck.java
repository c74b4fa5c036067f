package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

/**
 * A serial port's answer to a data frame from the FNS: the module has put its bytes on the line
 * and has room for another frame. Data: code, the number of bytes sent.
 */
public final class PortCmdSerialAck extends ModuleMsg
{
	public static final byte CODE = 0x12;

	/**
	 * @param portNumber the port index, 0 = the first port
	 */
	public PortCmdSerialAck(final int moduleNumber, final int portNumber, final int count)
	{
		super(moduleNumber, portNumber, true, MsgType.PORT_CMD, new byte[] {CODE, (byte) count});
	}

	/**
	 * Returns the number of bytes sent.
	 */
	public int getCount()
	{
		return getData()[1] & 0xFF;
	}

	@Override
	protected @NotNull String describe()
	{
		return "sent " + getCount() + " bytes";
	}
}
