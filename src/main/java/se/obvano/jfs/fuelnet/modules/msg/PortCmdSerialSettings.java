package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.StopBits;

/**
 * The line settings of a serial port of a module. Data: code, bit rate (bits/s, 2 bytes, high
 * byte first), data bits, parity, stop bits, duplex (the last three as the index of their
 * constant). The module takes them and answers with the same command.
 */
public final class PortCmdSerialSettings extends ModuleMsg
{
	public static final byte CODE = 0x11;
	static final int LENGTH = 7;

	PortCmdSerialSettings(final int moduleNumber, final int portNumber, final boolean toServer, final @NotNull byte[] data)
	{
		super(moduleNumber, portNumber, toServer, MsgType.PORT_CMD, data);
	}

	/**
	 * Returns the settings for a port of a module.
	 *
	 * @param portNumber the port index, 0 = the first port
	 */
	public static @NotNull PortCmdSerialSettings createRequest(final int moduleNumber, final int portNumber, final @NotNull BitRate bitRate,
															   final @NotNull DataBits dataBits, final @NotNull Parity parity,
															   final @NotNull StopBits stopBits, final @NotNull Duplex duplex)
	{
		final int bps = bitRate.getBPS();
		return new PortCmdSerialSettings(moduleNumber, portNumber, false, new byte[] {CODE, (byte) (bps >> 8), (byte) bps,
			(byte) dataBits.getBits(), (byte) parity.ordinal(), (byte) stopBits.ordinal(), (byte) duplex.ordinal()});
	}

	/**
	 * Returns the module's answer that it took these settings.
	 */
	public @NotNull PortCmdSerialSettings createAnswer()
	{
		return new PortCmdSerialSettings(getModuleNumber(), getPortNumber(), true, getData());
	}

	public @NotNull BitRate getBitRate()
	{
		final byte[] data = getData();
		return BitRate.getFromBps((data[1] & 0xFF) << 8 | data[2] & 0xFF);
	}

	public int getDataBits()
	{
		return getData()[3];
	}

	public @NotNull Parity getParity()
	{
		return Parity.values()[getData()[4]];
	}

	public @NotNull StopBits getStopBits()
	{
		return StopBits.values()[getData()[5]];
	}

	public @NotNull Duplex getDuplex()
	{
		return Duplex.values()[getData()[6]];
	}

	@Override
	protected @NotNull String describe()
	{
		return String.format("serial settings: %d bit/s, %d data bits, parity %s, stop bits %s, %s duplex",
			getBitRate().getBPS(), getDataBits(), getParity(), getStopBits(), getDuplex());
	}
}
