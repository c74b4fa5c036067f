package se.obvano.itc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import org.jetbrains.annotations.NotNull;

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
 * The hardware of the ITC board: CAN through a SocketCAN interface (a raw CAN socket opened with
 * libc through JNA) and GPIO through sysfs (/sys/class/gpio). Runs only on a Linux board that has
 * them; elsewhere the CAN bus stays unavailable and GPIO calls fail.
 */
public final class ITCHardwareLayer implements HardwareLayer
{
	private static final Logging LOGGING = Logging.getInstance(ITCHardwareLayer.class.getName());
	private static final int BUFFER_SIZE = 1024;
	private static final int PF_CAN = 29;
	private static final int SOCK_RAW = 3;
	private static final int CAN_RAW = 1;
	/** struct sockaddr_can: family (short), ifindex (int), address union; 24 bytes. */
	private static final int SOCKADDR_CAN_SIZE = 24;
	/** struct can_frame: can_id (u32), len (u8), 3 reserved bytes, 8 data bytes. */
	private static final int CAN_FRAME_SIZE = 16;
	/** can_id flags: extended frame, remote request, error frame. */
	private static final int CAN_FLAGS = 0xE0000000;
	private static final short POLLIN = 1;
	private static final File GPIO_ROOT = new File("/sys/class/gpio");

	private final @NotNull String interfaceName;
	private final @NotNull SocketCanBus canBus = new SocketCanBus();
	private final @NotNull Gpio gpio = new SysfsGpio();

	/**
	 * @param interfaceName the SocketCAN interface, e.g. can0
	 */
	public ITCHardwareLayer(final @NotNull String interfaceName)
	{
		this.interfaceName = interfaceName;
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

	/** The libc calls used; each failing call throws with its errno. */
	private interface LibC extends Library
	{
		LibC INSTANCE = Native.load("c", LibC.class);

		int socket(int domain, int type, int protocol) throws LastErrorException;

		int if_nametoindex(String name);

		int bind(int fd, Pointer address, int length) throws LastErrorException;

		int poll(Pointer fds, int count, int timeoutMs) throws LastErrorException;

		NativeLong read(int fd, Pointer buffer, NativeLong count) throws LastErrorException;

		NativeLong write(int fd, Pointer buffer, NativeLong count) throws LastErrorException;

		int close(int fd);
	}

	/** The CAN bus on a raw SocketCAN socket, read by its own thread. */
	private final class SocketCanBus extends CANBus
	{
		private volatile int fd = -1;

		SocketCanBus()
		{
			super(BUFFER_SIZE);
		}

		@Override
		protected void connect() throws IOException
		{
			try
			{
				final int index = LibC.INSTANCE.if_nametoindex(interfaceName);
				if (index == 0)
				{
					throw new IOException("No CAN interface " + interfaceName);
				}
				final int socket = LibC.INSTANCE.socket(PF_CAN, SOCK_RAW, CAN_RAW);
				try
				{
					final Memory address = new Memory(SOCKADDR_CAN_SIZE);
					address.clear();
					address.setShort(0, (short) PF_CAN);
					address.setInt(4, index);
					LibC.INSTANCE.bind(socket, address, SOCKADDR_CAN_SIZE);
				}
				catch (LastErrorException e)
				{
					LibC.INSTANCE.close(socket);
					throw e;
				}
				fd = socket;
				final Thread reader = new Thread(() -> read(socket), "SocketCAN " + interfaceName);
				reader.setDaemon(true);
				reader.start();
			}
			catch (LastErrorException | UnsatisfiedLinkError e)
			{
				throw new IOException("CAN interface " + interfaceName + ": " + e.getMessage(), e);
			}
		}

		@Override
		protected void transmit(final @NotNull CANTransceiver from, final @NotNull CanMessage msg) throws IOException
		{
			final byte[] data = msg.getData();
			final Memory frame = new Memory(CAN_FRAME_SIZE);
			frame.clear();
			frame.setInt(0, msg.getCanId().getRawCanId());
			frame.setByte(4, (byte) data.length);
			frame.write(8, data, 0, data.length);
			try
			{
				synchronized (this)
				{
					LibC.INSTANCE.write(fd, frame, new NativeLong(CAN_FRAME_SIZE));
				}
			}
			catch (LastErrorException e)
			{
				throw new IOException("CAN write on " + interfaceName + ": " + e.getMessage(), e);
			}
			// The socket does not get its own frames back: the other local parties get them here.
			deliver(from, msg);
		}

		private void read(final int socket)
		{
			final Memory pollFd = new Memory(8);
			pollFd.clear();
			pollFd.setInt(0, socket);
			pollFd.setShort(4, POLLIN);
			final Memory frame = new Memory(CAN_FRAME_SIZE);
			try
			{
				while (fd == socket)
				{
					if (LibC.INSTANCE.poll(pollFd, 1, 1000) <= 0)
					{
						continue;
					}
					if (LibC.INSTANCE.read(socket, frame, new NativeLong(CAN_FRAME_SIZE)).intValue() != CAN_FRAME_SIZE)
					{
						continue;
					}
					final int id = frame.getInt(0);
					final int length = Math.min(frame.getByte(4), 8);
					if ((id & CAN_FLAGS) != 0 || id > CanId.MAX || length < 0)
					{
						LOGGING.debug("Skipped CAN frame with id word " + Integer.toHexString(id), "read()");
						continue;
					}
					deliver(null, new CanMessage(new CanId(id), frame.getByteArray(8, length)));
				}
			}
			catch (LastErrorException e)
			{
				fd = -1;
				LibC.INSTANCE.close(socket);
				lost(interfaceName + ": " + e.getMessage());
			}
		}
	}

	/** GPIO lines through sysfs: a line is exported on first use and made an output when set. */
	private static final class SysfsGpio implements Gpio
	{
		private final Set<Integer> outputs = ConcurrentHashMap.newKeySet();

		@Override
		public void setPinState(final int pin, final @NotNull State state) throws GPIOException
		{
			final File line = export(pin);
			if (!outputs.contains(pin))
			{
				write(new File(line, "direction"), "out");
				outputs.add(pin);
			}
			write(new File(line, "value"), state == State.HIGH ? "1" : "0");
		}

		@Override
		public @NotNull State getPinState(final int pin) throws GPIOException
		{
			final File value = new File(export(pin), "value");
			try
			{
				return new String(Files.readAllBytes(value.toPath()), StandardCharsets.US_ASCII).trim().equals("0") ? State.LOW : State.HIGH;
			}
			catch (IOException e)
			{
				throw new GPIOException("Cannot read " + value + ": " + e.getMessage(), e);
			}
		}

		private static @NotNull File export(final int pin) throws GPIOException
		{
			final File line = new File(GPIO_ROOT, "gpio" + pin);
			if (!line.isDirectory())
			{
				write(new File(GPIO_ROOT, "export"), Integer.toString(pin));
				// The kernel makes the folder at once; udev may take a moment to open its rights.
				for (int i = 0; i < 20 && !new File(line, "value").canWrite(); i++)
				{
					se.obvano.lib.Utils.pause(10);
				}
			}
			return line;
		}

		private static void write(final @NotNull File file, final @NotNull String value) throws GPIOException
		{
			try
			{
				Files.write(file.toPath(), value.getBytes(StandardCharsets.US_ASCII));
			}
			catch (IOException e)
			{
				throw new GPIOException("Cannot write " + value + " to " + file + ": " + e.getMessage(), e);
			}
		}
	}
}
