package se.obvano.lib.communication.combus;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortException;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.file.cdl.CDLProtocol;

/**
 * A serial bus on a local serial port, through jssc. Received bytes are taken from the port as they arrive;
 * what does not fit into the receive buffer is dropped with a warning. Writes go out in pieces of at most the
 * send buffer size.
 */
public class JSSCSerialComBus extends SerialComBus
{
	private static final Logging LOGGING = Logging.getInstance(JSSCSerialComBus.class.getName());

	private final @NotNull SerialPort port;
	private final int sendBufferSize;

	/**
	 * Opens the port if it is not open yet.
	 *
	 * @throws IOException when the port cannot be opened
	 */
	public JSSCSerialComBus(final @NotNull String name, final @NotNull CDLProtocol protocol, final @NotNull SerialPort port,
							final int receiveBufferSize, final int sendBufferSize, final @NotNull File dumpFolder,
							final int dumpCount) throws IOException
	{
		super(name, ComBusType.GENERIC_SERIAL, protocol, receiveBufferSize, dumpFolder, dumpCount);
		this.port = port;
		this.sendBufferSize = sendBufferSize;
		try
		{
			if (!port.isOpened() && !port.openPort())
			{
				throw new IOException("Failed to open serial port " + port.getPortName());
			}
			port.addEventListener(this::serialEvent, SerialPort.MASK_RXCHAR);
		}
		catch (SerialPortException e)
		{
			throw new IOException("Failed to open serial port " + port.getPortName(), e);
		}
	}

	private void serialEvent(final SerialPortEvent event)
	{
		if (event.isRXCHAR() && event.getEventValue() > 0)
		{
			try
			{
				final byte[] data = port.readBytes(event.getEventValue());
				final int stored = received(data, 0, data.length);
				if (stored < data.length)
				{
					LOGGING.warning("Receive buffer of " + getName() + " full, " + (data.length - stored) + " bytes dropped", "serialEvent()");
				}
			}
			catch (SerialPortException e)
			{
				LOGGING.error("Failed to read from " + port.getPortName(), "serialEvent()", e);
			}
		}
	}

	/**
	 * Sets bit rate, data bits, parity and stop bits on the port. The duplex is a matter of the wiring on a plain
	 * serial port; it is only recorded.
	 */
	@Override
	protected void applyComSettings(final @NotNull BitRate bitRate, final @NotNull DataBits dataBits, final @NotNull Parity parity,
									final @NotNull StopBits stopBits, final @NotNull Duplex duplex) throws IOException
	{
		final int jsscParity = switch (parity)
		{
			case NONE -> SerialPort.PARITY_NONE;
			case ODD -> SerialPort.PARITY_ODD;
		};
		final int jsscStopBits = switch (stopBits)
		{
			case ONE -> SerialPort.STOPBITS_1;
		};
		try
		{
			// jssc answers false when the port takes the settings but not the RTS/DTR lines, as on a
			// pseudo-terminal, which has no modem lines.
			if (!port.setParams(bitRate.getBPS(), dataBits.getBits(), jsscStopBits, jsscParity))
			{
				LOGGING.warning("Serial port " + port.getPortName() + " did not confirm the settings", "applyComSettings()");
			}
		}
		catch (SerialPortException e)
		{
			throw new IOException("Failed to set up serial port " + port.getPortName(), e);
		}
	}

	@Override
	protected void send(final @NotNull byte[] data, final int offset, final int length) throws IOException
	{
		try
		{
			for (int pos = 0; pos < length; pos += sendBufferSize)
			{
				if (!port.writeBytes(Arrays.copyOfRange(data, offset + pos, offset + Math.min(length, pos + sendBufferSize))))
				{
					throw new IOException("Failed to write to serial port " + port.getPortName());
				}
			}
		}
		catch (SerialPortException e)
		{
			throw new IOException("Failed to write to serial port " + port.getPortName(), e);
		}
	}

	/**
	 * Closes the port.
	 */
	@Override
	public void close()
	{
		try
		{
			port.closePort();
		}
		catch (SerialPortException e)
		{
			LOGGING.warning("Failed to close serial port " + port.getPortName(), "close()", e);
		}
		super.close();
	}
}
