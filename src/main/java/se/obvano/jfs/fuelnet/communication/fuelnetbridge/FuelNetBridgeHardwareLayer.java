package se.obvano.jfs.fuelnet.communication.fuelnetbridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.hwbase.gpio.GPIOException;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.jfs.lib.logging.Logging;

/**
 * The FuelNet bridge on a serial port (115200 baud, 8 data bits, no parity, 1 stop bit): it puts
 * CAN frames onto the module bus and drives the GPIO lines. The port opens on first use.
 * <p>
 * Every message on the line, both ways, is framed as
 * <pre>
 *   0xA5  TYPE  LEN  PAYLOAD (LEN bytes)  CHK      CHK = TYPE ^ LEN ^ each payload byte
 * </pre>
 * <ul>
 * <li>'C' (0x43), both ways: a CAN frame; payload = id high byte, id low byte (11-bit id), then the
 * 0 to 8 data bytes.</li>
 * <li>'S' (0x53), to the bridge: set a GPIO line; payload = pin, level (0 LOW, 1 HIGH). The bridge
 * answers 's' (0x73) with the same payload once the line is set.</li>
 * <li>'G' (0x47), to the bridge: read a GPIO line; payload = pin. The bridge answers 'g' (0x67)
 * with pin, level.</li>
 * </ul>
 * A receiver looks for 0xA5 and drops a message whose length or check byte is wrong, then looks for
 * the next 0xA5 after that start byte. {@link #frame} and {@link Parser} are the framing for both
 * ends of the line.
 */
public final class FuelNetBridgeHardwareLayer implements HardwareLayer
{
	private static final Logging LOGGING = Logging.getInstance(FuelNetBridgeHardwareLayer.class.getName());

	public static final int SYNC = 0xA5;
	public static final byte CAN = 'C';
	public static final byte SET_GPIO = 'S';
	public static final byte SET_GPIO_REPLY = 's';
	public static final byte GET_GPIO = 'G';
	public static final byte GET_GPIO_REPLY = 'g';
	public static final int MAX_PAYLOAD = 10;
	/** How long a GPIO request waits for the bridge's answer. */
	public static final long GPIO_TIMEOUT_MS = 1000L;

	private final @NotNull String portName;
	private final @NotNull BridgeCanBus canBus;
	private final @NotNull Gpio gpio = new BridgeGpio();
	private @Nullable SerialPort port;
	/** The GPIO answer waited for, and the one received. */
	private byte expectedReply;
	private @Nullable byte[] reply;

	/**
	 * @param portName the serial port, "" for the one the setting fuelnet.bridge.port names, else
	 * the first serial port found
	 * @param bufferSize the number of received CAN frames each transceiver queues at most
	 */
	public FuelNetBridgeHardwareLayer(final @NotNull String portName, final int bufferSize)
	{
		this.portName = portName;
		canBus = new BridgeCanBus(bufferSize);
	}

	@Override
	public @NotNull CANBus getCANBus()
	{
		return canBus;
	}

	@Override
	public @NotNull Gpio getGPIO()
	{
		return gpio;
	}

	/**
	 * Returns the message of the given type and payload, framed for the line.
	 */
	public static @NotNull byte[] frame(final byte type, final @NotNull byte[] payload)
	{
		final byte[] frame = new byte[payload.length + 4];
		frame[0] = (byte) SYNC;
		frame[1] = type;
		frame[2] = (byte) payload.length;
		byte check = (byte) (type ^ payload.length);
		for (int i = 0; i < payload.length; i++)
		{
			frame[3 + i] = payload[i];
			check ^= payload[i];
		}
		frame[frame.length - 1] = check;
		return frame;
	}

	/**
	 * Returns the payload of a CAN frame message.
	 */
	public static @NotNull byte[] canPayload(final @NotNull CanMessage msg)
	{
		final byte[] data = msg.getData();
		final byte[] payload = new byte[data.length + 2];
		payload[0] = (byte) (msg.getCanId().getRawCanId() >> 8);
		payload[1] = (byte) msg.getCanId().getRawCanId();
		System.arraycopy(data, 0, payload, 2, data.length);
		return payload;
	}

	/**
	 * Returns the CAN frame of a CAN frame message payload.
	 *
	 * @throws IllegalArgumentException when the payload is no CAN frame
	 */
	public static @NotNull CanMessage canMessage(final @NotNull byte[] payload)
	{
		if (payload.length < 2)
		{
			throw new IllegalArgumentException("CAN payload too short");
		}
		final byte[] data = new byte[payload.length - 2];
		System.arraycopy(payload, 2, data, 0, data.length);
		return new CanMessage(new CanId(((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF)), data);
	}

	/**
	 * Finds the messages in a byte stream, fed in chunks as they come.
	 */
	public static final class Parser
	{
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		/**
		 * Takes the next bytes and returns the messages they complete, each as its type byte
		 * followed by its payload.
		 */
		public @NotNull List<byte[]> feed(final @NotNull byte[] bytes)
		{
			final List<byte[]> messages = new ArrayList<>();
			for (final byte b : bytes)
			{
				feed(b, messages);
			}
			return messages;
		}

		private void feed(final byte b, final @NotNull List<byte[]> messages)
		{
			if (buffer.size() == 0 && (b & 0xFF) != SYNC)
			{
				return;
			}
			buffer.write(b);
			final byte[] bytes = buffer.toByteArray();
			if (bytes.length < 3)
			{
				return;
			}
			final int length = bytes[2] & 0xFF;
			if (length > MAX_PAYLOAD)
			{
				resync(bytes, messages);
				return;
			}
			if (bytes.length < length + 4)
			{
				return;
			}
			byte check = 0;
			for (int i = 1; i < bytes.length - 1; i++)
			{
				check ^= bytes[i];
			}
			if (check != bytes[bytes.length - 1])
			{
				resync(bytes, messages);
				return;
			}
			buffer.reset();
			final byte[] message = new byte[length + 1];
			message[0] = bytes[1];
			System.arraycopy(bytes, 3, message, 1, length);
			messages.add(message);
		}

		/** Drops the start byte of a bad message and parses the rest again. */
		private void resync(final @NotNull byte[] bytes, final @NotNull List<byte[]> messages)
		{
			buffer.reset();
			for (int i = 1; i < bytes.length; i++)
			{
				feed(bytes[i], messages);
			}
		}
	}

	private synchronized @NotNull SerialPort open() throws IOException
	{
		if (port != null)
		{
			return port;
		}
		String name = portName.isEmpty() ? System.getProperty("fuelnet.bridge.port", "") : portName;
		if (name.isEmpty())
		{
			final String[] names = SerialPortList.getPortNames();
			if (names.length == 0)
			{
				throw new IOException("No serial port found");
			}
			name = names[0];
		}
		final SerialPort serialPort = new SerialPort(name);
		try
		{
			serialPort.openPort();
			serialPort.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		}
		catch (SerialPortException e)
		{
			close(serialPort);
			throw new IOException("FuelNet bridge on " + name + ": " + e.getMessage(), e);
		}
		port = serialPort;
		final Thread reader = new Thread(() -> read(serialPort), "FuelNet bridge " + name);
		reader.setDaemon(true);
		reader.start();
		LOGGING.info("FuelNet bridge on " + name, "open()");
		return serialPort;
	}

	private void write(final @NotNull byte[] frame) throws IOException
	{
		final SerialPort serialPort = open();
		try
		{
			synchronized (serialPort)
			{
				serialPort.writeBytes(frame);
			}
		}
		catch (SerialPortException e)
		{
			fail(serialPort, e.getMessage());
			throw new IOException("FuelNet bridge write: " + e.getMessage(), e);
		}
	}

	private void read(final @NotNull SerialPort serialPort)
	{
		final Parser parser = new Parser();
		try
		{
			while (port == serialPort)
			{
				final int count = serialPort.getInputBufferBytesCount();
				if (count <= 0)
				{
					Thread.sleep(5);
					continue;
				}
				for (final byte[] message : parser.feed(serialPort.readBytes(count)))
				{
					received(message);
				}
			}
		}
		catch (SerialPortException e)
		{
			fail(serialPort, e.getMessage());
		}
		catch (InterruptedException e)
		{
			fail(serialPort, "reader interrupted");
		}
	}

	private void received(final @NotNull byte[] message)
	{
		final byte[] payload = new byte[message.length - 1];
		System.arraycopy(message, 1, payload, 0, payload.length);
		if (message[0] == CAN)
		{
			try
			{
				canBus.received(canMessage(payload));
			}
			catch (IllegalArgumentException e)
			{
				LOGGING.warning("Bad CAN frame from the bridge: " + e.getMessage(), "received()");
			}
			return;
		}
		synchronized (this)
		{
			if (message[0] == expectedReply && reply == null)
			{
				reply = payload;
				notifyAll();
			}
		}
	}

	private void fail(final @NotNull SerialPort serialPort, final @Nullable String reason)
	{
		synchronized (this)
		{
			if (port != serialPort)
			{
				return;
			}
			port = null;
		}
		close(serialPort);
		canBus.lostPort("FuelNet bridge: " + reason);
	}

	private static void close(final @NotNull SerialPort serialPort)
	{
		try
		{
			serialPort.closePort();
		}
		catch (SerialPortException e)
		{
			// Closed anyway.
		}
	}

	/** The CAN bus behind the bridge. */
	private final class BridgeCanBus extends CANBus
	{
		BridgeCanBus(final int bufferSize)
		{
			super(bufferSize);
		}

		@Override
		protected void connect() throws IOException
		{
			open();
		}

		@Override
		protected void transmit(final @NotNull CANTransceiver from, final @NotNull CanMessage msg) throws IOException
		{
			write(frame(CAN, canPayload(msg)));
			deliver(from, msg);
		}

		void received(final @NotNull CanMessage msg)
		{
			deliver(null, msg);
		}

		void lostPort(final @NotNull String reason)
		{
			lost(reason);
		}
	}

	/** GPIO lines set and read through the bridge; one request at a time. */
	private final class BridgeGpio implements Gpio
	{
		@Override
		public synchronized void setPinState(final int pin, final @NotNull State state) throws GPIOException
		{
			final byte[] answer = request(SET_GPIO, SET_GPIO_REPLY, new byte[] {(byte) pin, (byte) (state == State.HIGH ? 1 : 0)});
			if (answer.length != 2 || answer[0] != (byte) pin || answer[1] != (state == State.HIGH ? 1 : 0))
			{
				throw new GPIOException("The bridge did not set GPIO pin " + pin + " " + state);
			}
		}

		@Override
		public synchronized @NotNull State getPinState(final int pin) throws GPIOException
		{
			final byte[] answer = request(GET_GPIO, GET_GPIO_REPLY, new byte[] {(byte) pin});
			if (answer.length != 2 || answer[0] != (byte) pin)
			{
				throw new GPIOException("Bad answer from the bridge for GPIO pin " + pin);
			}
			return answer[1] != 0 ? State.HIGH : State.LOW;
		}

		private @NotNull byte[] request(final byte type, final byte replyType, final @NotNull byte[] payload) throws GPIOException
		{
			final FuelNetBridgeHardwareLayer layer = FuelNetBridgeHardwareLayer.this;
			try
			{
				synchronized (layer)
				{
					expectedReply = replyType;
					reply = null;
				}
				write(frame(type, payload));
				synchronized (layer)
				{
					final long end = System.currentTimeMillis() + GPIO_TIMEOUT_MS;
					long left;
					while (reply == null && (left = end - System.currentTimeMillis()) > 0)
					{
						layer.wait(left);
					}
					if (reply == null)
					{
						throw new GPIOException("No answer from the FuelNet bridge for GPIO pin " + (payload[0] & 0xFF));
					}
					return reply;
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new GPIOException("Interrupted waiting for the FuelNet bridge", e);
			}
			catch (GPIOException e)
			{
				throw e;
			}
			catch (IOException e)
			{
				throw new GPIOException(e.getMessage(), e);
			}
		}
	}
}
