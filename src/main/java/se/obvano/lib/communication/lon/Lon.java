package se.obvano.lib.communication.lon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fuelnet.modules.server.CanModuleLON;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.enumerations.InOut;
import se.obvano.lib.text.Text;

/**
 * The LON node of the FNS: a LON network interface reached through a com bus that carries its
 * frames: length (of the bytes after it), command ({@link LonSmipCmd}, the queue in the low nibble
 * of the data commands), data. The interface is given its subnet and node by local network
 * management and set online at start and after each reset it reports. A message to or from another
 * node is carried in a data command: its subnet and node, then the message.
 */
public final class Lon
{
	private static final Logging LOGGING = Logging.getInstance(Lon.class.getName());
	/** Local network management: set the subnet and node of the interface (data: code, subnet, node). */
	public static final int NM_SET_ADDRESS = 0x01;
	/** The queue of the messages sent. */
	public static final int QUEUE_TX = 0x02;
	/** The queue of the messages received. */
	public static final int QUEUE_INCOMING = 0x08;

	/**
	 * Takes the messages that come from other nodes.
	 */
	public interface Receiver
	{
		void received(int subnet, int node, @NotNull byte[] data);
	}

	private final @NotNull ComBus comBus;
	private final int subnet;
	private final int node;
	private volatile @Nullable Receiver receiver;
	private volatile boolean online;

	public Lon(final @NotNull CanModuleLON module, final byte subnet, final byte node)
	{
		this(module.getComBus(), subnet & 0xFF, node & 0xFF);
	}

	/**
	 * Starts a daemon thread that reads the frames of the interface, and sets the interface up.
	 */
	public Lon(final @NotNull ComBus comBus, final int subnet, final int node)
	{
		this.comBus = comBus;
		this.subnet = subnet;
		this.node = node;
		final Thread reader = new Thread(this::read, "LON " + subnet + "." + node);
		reader.setDaemon(true);
		reader.start();
		setUp();
	}

	public int getSubnet()
	{
		return subnet;
	}

	public int getNode()
	{
		return node;
	}

	/**
	 * Returns whether the interface confirmed it is online.
	 */
	public boolean isOnline()
	{
		return online;
	}

	public void setReceiver(final @Nullable Receiver receiver)
	{
		this.receiver = receiver;
	}

	/**
	 * Sends a message to a node (subnet 0 node 0: to every node).
	 */
	public void send(final int subnet, final int node, final @NotNull byte[] data) throws IOException
	{
		final byte[] body = new byte[2 + data.length];
		body[0] = (byte) subnet;
		body[1] = (byte) node;
		System.arraycopy(data, 0, body, 2, data.length);
		write(LonSmipCmd.OUT_COMM.getCode() | QUEUE_TX, body);
	}

	/**
	 * Returns the frame of a command: length, command, data.
	 */
	public static @NotNull byte[] frame(final int command, final @NotNull byte[] data)
	{
		if (data.length > 254)
		{
			throw new IllegalArgumentException("LON frame too long: " + data.length + " bytes of data");
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1 + data.length);
		out.write(command);
		out.writeBytes(data);
		return out.toByteArray();
	}

	private void write(final int command, final @NotNull byte[] data) throws IOException
	{
		comBus.write(frame(command, data));
	}

	private void setUp()
	{
		try
		{
			write(LonSmipCmd.OUT_NETMGMT.getCode() | QUEUE_TX, new byte[] {NM_SET_ADDRESS, (byte) subnet, (byte) node});
			write(LonSmipCmd.OUT_ONLINE.getCode(), new byte[0]);
		}
		catch (IOException e)
		{
			LOGGING.warning("LON interface not set up: " + e.getMessage(), "setUp()");
		}
	}

	private void read()
	{
		final byte[] buffer = new byte[256];
		final byte[] frame = new byte[256];
		int have = 0;
		try
		{
			int size;
			while ((size = comBus.read(buffer, 1000)) >= 0)
			{
				for (int i = 0; i < size; i++)
				{
					frame[have++] = buffer[i];
					if (have > 1 && have == (frame[0] & 0xFF) + 1)
					{
						handle(frame[1], Arrays.copyOfRange(frame, 2, have));
						have = 0;
					}
					else if (have == 1 && frame[0] == 0)
					{
						have = 0;
					}
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			LOGGING.warning("LON interface no longer read: " + e.getMessage(), "read()");
		}
	}

	private void handle(final byte command, final @NotNull byte[] data)
	{
		final LonSmipCmd cmd = LonSmipCmd.getByProtocolId(InOut.IN, command);
		switch (cmd)
		{
			case IN_COMM:
				final Receiver target = receiver;
				if (data.length >= 2 && target != null)
				{
					target.received(data[0] & 0xFF, data[1] & 0xFF, Arrays.copyOfRange(data, 2, data.length));
				}
				break;
			case IN_RESET:
				LOGGING.info("LON interface was reset", "read()");
				online = false;
				setUp();
				break;
			case IN_ACK:
				online = true;
				break;
			case IN_NETMGMT:
				LOGGING.debug("LON interface address " + subnet + "." + node + " set: " + Text.bytesToHex(data), "read()");
				break;
			default:
				LOGGING.warning("LON interface: " + cmd.getDescription() + " " + Text.byteToHex(command) + " " + Text.bytesToHex(data), "read()");
				break;
		}
	}
}
