/*
 * STAND-IN: the FuelNet module rack, for running the module tools without the hardware. It
 * simulates the modules on the CAN bus (module number = slot on the address line), attached either
 * as a client of the remote hardware server (PCServer) or as the FuelNet bridge device at the far
 * end of a serial line.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import jssc.SerialPort;
import jssc.SerialPortException;
import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fuelnet.communication.fuelnetbridge.FuelNetBridgeHardwareLayer;
import se.obvano.jfs.fuelnet.modules.msg.ModCmdInitAddress;
import se.obvano.jfs.fuelnet.modules.msg.ModCmdLockAddress;
import se.obvano.jfs.fuelnet.modules.msg.ModCmdModuleInfo;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsgParser;
import se.obvano.jfs.fuelnet.modules.msg.MsgType;
import se.obvano.jfs.fuelnet.modules.msg.PortCmdIOSettings;
import se.obvano.jfs.fuelnet.modules.msg.PortCmdSerialAck;
import se.obvano.jfs.fuelnet.modules.msg.PortCmdSerialSettings;
import se.obvano.jfs.fuelnet.modules.msg.PortData;
import se.obvano.jfs.fuelnet.modules.server.CanModuleLON;
import se.obvano.jfs.fuelnet.modules.server.ModuleType;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.lib.communication.remotehw.RemoteHardwareLayer;
import se.obvano.lib.text.Text;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * Stand-in for the module rack: the modules named on the command line by slot, powered by GPIO
 * line 1 (module power) and numbered in the address set-up through line 2 (the address pulse): a
 * module that got a pulse since the last lock request takes the count of lock requests since the
 * init request as its number and answers with its type and firmware version; a numbered module
 * passes later pulses on to the next slot. A module listens 0.5 s after power on.
 * <p>
 * {@code io}: an I/O module whose 8 outputs are wired back to its inputs rotated one step (output i
 * to input i+1, output 8 to input 1). Outputs stay off until its port settings come; an input
 * takes a new level once it held it for the debounce filter time, and the module reports its input
 * states whenever they change and after each settings command.
 * <p>
 * {@code rs485}, {@code multirs}: a module with 4 serial ports whose lines are wired in pairs, 1
 * with 2 and 3 with 4. It takes each port's settings and answers them; the bytes of a data frame
 * from the FNS go on the port's line, and the module confirms the frame; what comes in on a line
 * goes to the FNS as data of that port, and is printed. A line of standard input
 * {@code <slot> <port> <hex byte>...} puts bytes on a port's line as a device there would.
 * <p>
 * {@code lon}: a LON module with one IFSF dispenser node behind its LON interface
 * ({@link IfsfLonNetwork}); the interface's frames travel as {@link CanModuleLON} describes.
 * <pre>
 *   java -cp 'target/classes:target/lib/*' stubs.ModuleRack [-bridge &lt;serial port&gt;] &lt;type&gt;...
 * </pre>
 * Without -bridge, or with -server, it is a client of the remote hardware server at
 * remotehw.host (default 127.0.0.1) port 33333, polling its GPIO lines every 10 ms. With -bridge it
 * is the FuelNet bridge device at the far end of the serial port; with both, the bridge line is a
 * tap on the server's bus that carries every frame both ways.
 */
public final class ModuleRack
{
	/** How long a module needs after power on before it listens. */
	static final long BOOT_MS = 500L;
	private static final long GPIO_POLL_MS = 10L;

	/** An attachment of the rack: puts a frame onto its bus or line. */
	interface Bus
	{
		void send(@NotNull CanMessage msg) throws IOException;
	}

	private final @NotNull List<SimModule> modules = new ArrayList<>();
	private final @NotNull ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r ->
	{
		final Thread thread = new Thread(r, "Module rack timer");
		thread.setDaemon(true);
		return thread;
	});
	/** Where the frames go: the attachments of the rack. */
	private final @NotNull List<Bus> buses = new CopyOnWriteArrayList<>();
	private volatile boolean closed;
	private boolean powered;
	private long poweredAt;

	public ModuleRack(final @NotNull String... types)
	{
		for (final String type : types)
		{
			switch (type)
			{
				case "io":
					modules.add(new IoModule(modules.size() + 1));
					break;
				case "rs485":
					modules.add(new SerialModule(modules.size() + 1, ModuleType.RS485));
					break;
				case "multirs":
					modules.add(new SerialModule(modules.size() + 1, ModuleType.MULTI_RS));
					break;
				case "lon":
					modules.add(new LonModule(modules.size() + 1));
					break;
				default:
					throw new IllegalArgumentException("Unknown module type " + type + " (known: io, rs485, multirs, lon)");
			}
		}
	}

	public static void main(final String[] args) throws Exception
	{
		int first = 0;
		String bridgePort = null;
		boolean server = false;
		for (; first < args.length && args[first].startsWith("-"); first++)
		{
			if (args[first].equals("-bridge") && first + 1 < args.length)
			{
				bridgePort = args[++first];
			}
			else if (args[first].equals("-server"))
			{
				server = true;
			}
			else
			{
				System.out.println("Usage: stubs.ModuleRack [-bridge <serial port>] [-server] io|rs485|multirs|lon...");
				System.exit(1);
			}
		}
		final ModuleRack rack = new ModuleRack(Arrays.copyOfRange(args, first, args.length));
		if (server || bridgePort == null)
		{
			rack.attach(new RemoteHardwareLayer(System.getProperty("remotehw.host", "127.0.0.1"), FNSHardwarePlatform.REMOTE_HW_PORT));
		}
		if (bridgePort != null)
		{
			rack.bridge(bridgePort, !server);
		}
		System.out.println("Module rack: " + String.join(" ", args));
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
		{
			rack.input(line);
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * Puts bytes on the line of a serial port, as a device on that line sends them: a line of
	 * standard input {@code <slot> <port> <hex byte>...}, port 1 = the first.
	 */
	public void input(final @NotNull String line) throws IOException
	{
		final String[] words = line.trim().split("\\s+");
		try
		{
			final int slot = Integer.parseInt(words[0]);
			final int port = Integer.parseInt(words[1]) - 1;
			final byte[] data = new byte[words.length - 2];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = (byte) Integer.parseInt(words[i + 2], 16);
			}
			synchronized (this)
			{
				if (slot < 1 || slot > modules.size() || !(modules.get(slot - 1) instanceof SerialModule)
					|| port < 0 || port >= SerialModule.PORTS)
				{
					System.out.println("No serial port " + (port + 1) + " in slot " + slot);
					return;
				}
				((SerialModule) modules.get(slot - 1)).line(port, data);
			}
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
		{
			System.out.println("Usage: <slot> <port> <hex byte>... (e.g. 1 1 fe 01)");
		}
	}

	/**
	 * Attaches the rack to the CAN bus of a hardware layer; its GPIO lines power the modules and
	 * carry the address pulse.
	 */
	public void attach(final @NotNull HardwareLayer layer)
	{
		final CANTransceiver transceiver = layer.getCANBus().openMultiTransceiver();
		final Bus bus = transceiver::send;
		buses.add(bus);
		daemon("Module rack CAN", () ->
		{
			while (!closed)
			{
				final CanMessage msg = transceiver.receive(200);
				if (msg != null)
				{
					received(bus, msg);
				}
			}
			transceiver.close();
		});
		daemon("Module rack GPIO", () ->
		{
			final Gpio gpio = layer.getGPIO();
			boolean pulse = false;
			while (!closed)
			{
				setPower(gpio.getPinState(1) == State.HIGH);
				final boolean high = gpio.getPinState(2) == State.HIGH;
				if (high && !pulse)
				{
					addressPulse();
				}
				pulse = high;
				Thread.sleep(GPIO_POLL_MS);
			}
		});
	}

	/**
	 * Attaches the rack as the FuelNet bridge device on a serial port: it carries the CAN frames,
	 * keeps the GPIO lines the FNS sets and reads, and answers each. When gpio is set, line 1
	 * powers the modules and setting line 2 high is an address pulse; else the line is a tap on a
	 * bus the rack is attached to otherwise.
	 */
	public void bridge(final @NotNull String portName, final boolean gpio) throws SerialPortException
	{
		final SerialPort port = new SerialPort(portName);
		port.openPort();
		port.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		final Bus bus = msg -> write(port, FuelNetBridgeHardwareLayer.CAN, FuelNetBridgeHardwareLayer.canPayload(msg));
		buses.add(bus);
		daemon("Module rack bridge", () ->
		{
			final FuelNetBridgeHardwareLayer.Parser parser = new FuelNetBridgeHardwareLayer.Parser();
			final byte[] levels = new byte[256];
			while (!closed)
			{
				final int count = port.getInputBufferBytesCount();
				if (count <= 0)
				{
					Thread.sleep(2);
					continue;
				}
				for (final byte[] message : parser.feed(port.readBytes(count)))
				{
					final byte[] payload = Arrays.copyOfRange(message, 1, message.length);
					if (message[0] == FuelNetBridgeHardwareLayer.SET_GPIO && payload.length == 2)
					{
						levels[payload[0] & 0xFF] = payload[1];
						write(port, FuelNetBridgeHardwareLayer.SET_GPIO_REPLY, payload);
						if (gpio && payload[0] == 1)
						{
							setPower(payload[1] != 0);
						}
						else if (gpio && payload[0] == 2 && payload[1] != 0)
						{
							addressPulse();
						}
					}
					else if (message[0] == FuelNetBridgeHardwareLayer.GET_GPIO && payload.length == 1)
					{
						write(port, FuelNetBridgeHardwareLayer.GET_GPIO_REPLY, new byte[] {payload[0], levels[payload[0] & 0xFF]});
					}
					else if (message[0] == FuelNetBridgeHardwareLayer.CAN)
					{
						received(bus, FuelNetBridgeHardwareLayer.canMessage(payload));
					}
				}
			}
			port.closePort();
		});
	}

	/**
	 * Detaches the rack (its threads end within a moment).
	 */
	public void close()
	{
		closed = true;
		timer.shutdownNow();
	}

	/** Puts a frame from a module on every attachment. */
	private void send(final @NotNull CanMessage msg) throws IOException
	{
		for (final Bus bus : buses)
		{
			bus.send(msg);
		}
	}

	private static void write(final @NotNull SerialPort port, final byte type, final @NotNull byte[] payload) throws IOException
	{
		try
		{
			synchronized (port)
			{
				port.writeBytes(FuelNetBridgeHardwareLayer.frame(type, payload));
			}
		}
		catch (SerialPortException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/** A loop that runs until it throws. */
	private interface Loop
	{
		void run() throws Exception;
	}

	private static void daemon(final @NotNull String name, final @NotNull Loop loop)
	{
		final Thread thread = new Thread(() ->
		{
			try
			{
				loop.run();
			}
			catch (Exception e)
			{
				System.out.println(name + " stopped: " + e);
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	synchronized void setPower(final boolean on)
	{
		if (on == powered)
		{
			return;
		}
		powered = on;
		poweredAt = System.currentTimeMillis();
		for (final SimModule module : modules)
		{
			module.reset();
		}
		System.out.println("Module power " + (on ? "on" : "off"));
	}

	private boolean isListening()
	{
		return powered && System.currentTimeMillis() - poweredAt >= BOOT_MS;
	}

	/** The pulse reaches the first module without a number. */
	synchronized void addressPulse()
	{
		if (!isListening())
		{
			return;
		}
		for (final SimModule module : modules)
		{
			if (module.address == 0)
			{
				module.pulsed = true;
				return;
			}
		}
	}

	/**
	 * Passes a frame that came in on one attachment to the others, and to the modules.
	 */
	synchronized void received(final @NotNull Bus from, final @NotNull CanMessage frame) throws IOException
	{
		for (final Bus bus : buses)
		{
			if (bus != from)
			{
				bus.send(frame);
			}
		}
		if (!frame.getCanId().isFromFns() || !isListening())
		{
			return;
		}
		final ModuleMsg msg;
		try
		{
			msg = ModuleMsgParser.parse(frame);
		}
		catch (InvalidArgumentException e)
		{
			System.out.println("Bad frame " + frame + ": " + e.getMessage());
			return;
		}
		for (final SimModule module : modules)
		{
			if (msg instanceof ModCmdInitAddress)
			{
				module.address = 0;
				module.pulsed = false;
				module.locks = 0;
			}
			else if (msg instanceof ModCmdLockAddress)
			{
				module.locks++;
				if (module.pulsed && module.address == 0)
				{
					module.pulsed = false;
					module.address = module.locks;
					System.out.println("Slot " + module.slot + " (" + module.type.getTypeName() + "): module " + module.address);
					send(new ModCmdModuleInfo(module.address, module.type.getId(), module.major, module.minor));
				}
			}
			else if (msg.getModuleNumber() == module.address && module.address != 0)
			{
				module.handle(msg);
			}
		}
	}

	/** A module in a slot. */
	private abstract class SimModule
	{
		final int slot;
		final @NotNull ModuleType type;
		final int major;
		final int minor;
		int address;
		boolean pulsed;
		int locks;

		SimModule(final int slot, final @NotNull ModuleType type, final int major, final int minor)
		{
			this.slot = slot;
			this.type = type;
			this.major = major;
			this.minor = minor;
		}

		/** Power on or off: no number, ports as after power on. */
		void reset()
		{
			address = 0;
			pulsed = false;
			locks = 0;
		}

		/** Takes a message for this module; called with the rack locked. */
		abstract void handle(@NotNull ModuleMsg msg) throws IOException;

		void log(final @NotNull String text)
		{
			System.out.println("Module " + address + ": " + text);
		}
	}

	/** The I/O module with its outputs wired back to its inputs rotated one step. */
	private final class IoModule extends SimModule
	{
		private int outputs;
		private int outputMask;
		private int inputMask;
		private int filterMs;
		/** The input levels taken (after the filter), and when each wired level last changed. */
		private int inputs;
		private final long[] changedAt = new long[8];
		private int reported = -1;

		IoModule(final int slot)
		{
			super(slot, ModuleType.IO, 2, 1);
		}

		@Override
		void reset()
		{
			super.reset();
			outputs = 0;
			outputMask = 0;
			inputMask = 0;
			filterMs = 0;
			inputs = 0;
			reported = -1;
		}

		/** The levels on the input pins: output i drives input i+1, output 8 input 1. */
		private int wired()
		{
			final int driven = outputs & outputMask;
			return (driven << 1 | driven >> 7) & 0xFF;
		}

		@Override
		void handle(final @NotNull ModuleMsg msg) throws IOException
		{
			if (msg instanceof PortCmdIOSettings)
			{
				final PortCmdIOSettings settings = (PortCmdIOSettings) msg;
				final int before = wired();
				outputMask = settings.getOutputMask() & 0xFF;
				inputMask = settings.getInputMask() & 0xFF;
				filterMs = settings.getFilterTime();
				log(settings.toString());
				wire(before);
				reported = -1;
				report();
			}
			else if (msg instanceof PortData && msg.getPortNumber() == 0 && msg.getData().length == 1)
			{
				final int before = wired();
				outputs = msg.getData()[0] & 0xFF;
				log("outputs " + Text.byteToBinary((byte) (outputs & outputMask)));
				wire(before);
			}
		}

		/** Starts the filter time of the inputs whose wired level changed. */
		private void wire(final int before)
		{
			final int changed = before ^ wired();
			if (changed == 0)
			{
				return;
			}
			final long now = System.currentTimeMillis();
			for (int bit = 0; bit < 8; bit++)
			{
				if ((changed & 1 << bit) != 0)
				{
					changedAt[bit] = now;
				}
			}
			timer.schedule(this::settle, filterMs, TimeUnit.MILLISECONDS);
		}

		/** Takes the wired levels held for the filter time, and reports a change. */
		private void settle()
		{
			synchronized (ModuleRack.this)
			{
				final long now = System.currentTimeMillis();
				final int wired = wired();
				for (int bit = 0; bit < 8; bit++)
				{
					final int mask = 1 << bit;
					if ((wired & mask) != (inputs & mask) && now - changedAt[bit] >= filterMs)
					{
						inputs = inputs & ~mask | wired & mask;
					}
				}
				try
				{
					report();
				}
				catch (IOException e)
				{
					System.out.println("Module " + address + ": inputs not sent: " + e.getMessage());
				}
			}
		}

		private void report() throws IOException
		{
			final int state = inputs & inputMask;
			if (state != reported && address != 0)
			{
				reported = state;
				send(new PortData(address, 0, true, new byte[] {(byte) state}));
			}
		}
	}
	/** A module with 4 serial ports, their lines wired in pairs: 1 with 2, 3 with 4. */
	private final class SerialModule extends SimModule
	{
		static final int PORTS = 4;
		private final @NotNull ByteArrayOutputStream[] arrived = new ByteArrayOutputStream[PORTS];

		SerialModule(final int slot, final @NotNull ModuleType type)
		{
			super(slot, type, 1, 3);
		}

		@Override
		void handle(final @NotNull ModuleMsg msg) throws IOException
		{
			final int port = msg.getPortNumber();
			if (port >= PORTS)
			{
				return;
			}
			if (msg instanceof PortCmdSerialSettings)
			{
				log(msg.toString());
				send(((PortCmdSerialSettings) msg).createAnswer());
			}
			else if (msg instanceof PortData)
			{
				final byte[] data = msg.getData();
				line(port ^ 1, data);
				send(new PortCmdSerialAck(address, port, data.length));
			}
		}

		/** Bytes that came in on the line of a port: to the FNS, and printed a moment later. */
		void line(final int port, final @NotNull byte[] data) throws IOException
		{
			if (address == 0)
			{
				System.out.println("Slot " + slot + " has no module number yet: bytes for port " + (port + 1) + " dropped");
				return;
			}
			send(new PortData(address, port, true, data));
			if (arrived[port] == null)
			{
				arrived[port] = new ByteArrayOutputStream();
				timer.schedule(() -> print(port), 200, TimeUnit.MILLISECONDS);
			}
			arrived[port].write(data, 0, data.length);
		}

		private void print(final int port)
		{
			final byte[] data;
			synchronized (ModuleRack.this)
			{
				data = arrived[port].toByteArray();
				arrived[port] = null;
			}
			final byte[] shown = Arrays.copyOf(data, Math.min(data.length, 32));
			final StringBuilder text = new StringBuilder();
			for (final byte b : shown)
			{
				text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
			}
			log("port " + (port + 1) + " got " + data.length + " bytes: " + Text.bytesToHex(shown, true)
				+ (data.length > shown.length ? " ..." : "") + " \"" + text + "\"");
		}
	}

	/** The LON module: its LON interface and the network behind it. */
	private final class LonModule extends SimModule
	{
		private final @NotNull IfsfLonNetwork network = new IfsfLonNetwork(this::toHost, timer);
		/** The frame from the FNS being put together, null between frames. */
		private @Nullable ByteArrayOutputStream incoming;

		LonModule(final int slot)
		{
			super(slot, ModuleType.LON, 1, 0);
		}

		@Override
		void reset()
		{
			super.reset();
			incoming = null;
			network.reset();
		}

		@Override
		void handle(final @NotNull ModuleMsg msg) throws IOException
		{
			final byte[] data = msg.getData();
			if (msg.getPortNumber() != CanModuleLON.PORT || data.length == 0)
			{
				return;
			}
			if (msg.getMsgType() == MsgType.PORT_CMD && data[0] == CanModuleLON.SS_MSG_TO_MODULE && data.length > 1)
			{
				incoming = new ByteArrayOutputStream();
				incoming.write(data, 1, data.length - 1);
			}
			else if (msg instanceof PortData && incoming != null)
			{
				incoming.write(data, 0, data.length);
			}
			else
			{
				return;
			}
			final byte[] frame = incoming.toByteArray();
			if (frame.length >= (frame[0] & 0xFF) + 1)
			{
				incoming = null;
				network.fromHost(frame);
			}
		}

		/** Sends a frame of the interface to the FNS; not before the module has its number. */
		private void toHost(final @NotNull byte[] frame) throws IOException
		{
			final int number = address;
			if (number != 0)
			{
				for (final ModuleMsg msg : CanModuleLON.split(number, true, frame))
				{
					send(msg);
				}
			}
		}
	}
}
