/*
 * STAND-IN: the LON side of a FuelNet LON module, for running the LON tools without the hardware:
 * the module's LON network interface and a LON network with one IFSF dispenser node on it.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.ifsflon.IfsfLonMessage;
import se.obvano.lib.communication.ifsflon.IfsfLonMsgCode;
import se.obvano.lib.communication.ifsflon.IfsfLonNodeAddress;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbAddress;
import se.obvano.lib.communication.lon.Lon;
import se.obvano.lib.communication.lon.LonSmipCmd;
import se.obvano.lib.enumerations.InOut;
import se.obvano.lib.text.Text;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * Stand-in for the LON interface of a LON module and the network behind it. The interface takes
 * the frames of the FNS (length, command, data): local network management sets its subnet and node,
 * online / offline are acknowledged, a reset is reported, a data command goes onto the network once
 * it is online. The network holds one IFSF dispenser, node 1.1, that sends a heartbeat to everyone
 * every ifsflon.heartbeatMs (default 10000) ms and answers reads of its application databases from
 * a small table of its own (an id it does not have gets length 0). Messages for the interface's
 * node or for everyone come back to the FNS as received data.
 */
final class IfsfLonNetwork
{
	/** Puts a frame from the interface on its way to the FNS. */
	interface Output
	{
		void frame(@NotNull byte[] frame) throws IOException;
	}

	static final IfsfLonNodeAddress DISPENSER = new IfsfLonNodeAddress(1, 1);
	/** The dispenser's databases: address, then id and value of each element. */
	private static final Map<IfsfLonDbAddress, Map<Integer, byte[]>> TABLE = Map.of(
			new IfsfLonDbAddress(new int[] {0x21, 0x10}), table(0x01, new byte[] {0x01}, 0x14, new byte[] {0x03}, 0xFE, new byte[] {0x12, 0x34}),
			new IfsfLonDbAddress(new int[] {0x22, 0x10}), table(0x01, new byte[] {0x02}, 0x14, new byte[] {0x02}, 0xFE, new byte[] {0x56, 0x78}));

	private final @NotNull Output output;
	private boolean online;
	private int subnet;
	private int node;

	IfsfLonNetwork(final @NotNull Output output, final @NotNull ScheduledExecutorService timer)
	{
		this.output = output;
		final long heartbeatMs = Long.getLong("ifsflon.heartbeatMs", 10000L);
		timer.scheduleAtFixedRate(this::heartbeat, 0, heartbeatMs, TimeUnit.MILLISECONDS);
	}

	private static @NotNull Map<Integer, byte[]> table(final Object... idsAndValues)
	{
		final Map<Integer, byte[]> table = new TreeMap<>();
		for (int i = 0; i < idsAndValues.length; i += 2)
		{
			table.put((Integer) idsAndValues[i], (byte[]) idsAndValues[i + 1]);
		}
		return table;
	}

	/** Power on or off: the interface is offline and has no address. */
	synchronized void reset()
	{
		online = false;
		subnet = 0;
		node = 0;
	}

	/** Takes a frame from the FNS. */
	synchronized void fromHost(final @NotNull byte[] frame) throws IOException
	{
		final byte command = frame[1];
		final byte[] data = Arrays.copyOfRange(frame, 2, frame.length);
		switch (LonSmipCmd.getByProtocolId(InOut.OUT, command))
		{
			case OUT_RESET:
				reset();
				reply(LonSmipCmd.IN_RESET.getCode(), new byte[0]);
				break;
			case OUT_NETMGMT:
				if (data.length == 3 && data[0] == Lon.NM_SET_ADDRESS)
				{
					subnet = data[1] & 0xFF;
					node = data[2] & 0xFF;
					System.out.println("LON interface: node " + subnet + "." + node);
					reply(LonSmipCmd.IN_NETMGMT.getCode() | Lon.QUEUE_INCOMING, new byte[] {Lon.NM_SET_ADDRESS, 0});
				}
				else
				{
					reply(LonSmipCmd.IN_NACK.getCode(), new byte[0]);
				}
				break;
			case OUT_ONLINE:
			case OUT_OFFLINE:
				online = LonSmipCmd.getByProtocolId(InOut.OUT, command) == LonSmipCmd.OUT_ONLINE;
				reply(LonSmipCmd.IN_ACK.getCode(), new byte[0]);
				break;
			case OUT_COMM:
				if (online && data.length >= 2)
				{
					final IfsfLonNodeAddress to = new IfsfLonNodeAddress(data[0] & 0xFF, data[1] & 0xFF);
					if (to.equals(DISPENSER) || to.equals(IfsfLonNodeAddress.BROADCAST))
					{
						toDispenser(Arrays.copyOfRange(data, 2, data.length));
					}
				}
				break;
			default:
				reply(LonSmipCmd.IN_NACK.getCode(), new byte[0]);
				break;
		}
	}

	private void reply(final int command, final @NotNull byte[] data) throws IOException
	{
		output.frame(Lon.frame(command, data));
	}

	/** A message on the network from the dispenser to a node. */
	private void fromDispenser(final @NotNull IfsfLonMessage message) throws IOException
	{
		final IfsfLonNodeAddress to = message.getRecipient();
		if (online && (to.equals(IfsfLonNodeAddress.BROADCAST) || to.getSubnet() == subnet && to.getNode() == node))
		{
			final byte[] bytes = message.getAsBytes();
			final byte[] data = new byte[2 + bytes.length];
			data[0] = (byte) DISPENSER.getSubnet();
			data[1] = (byte) DISPENSER.getNode();
			System.arraycopy(bytes, 0, data, 2, bytes.length);
			reply(LonSmipCmd.IN_COMM.getCode() | Lon.QUEUE_INCOMING, data);
		}
	}

	private synchronized void heartbeat()
	{
		try
		{
			fromDispenser(new IfsfLonMessage(IfsfLonNodeAddress.BROADCAST, DISPENSER, IfsfLonMsgCode.MC_HEARTBEAT, IfsfLonMessage.Type.UNSOLICITED, 0,
					new IfsfLonDbAddress(new int[0]), new byte[0]));
		}
		catch (IOException e)
		{
			System.out.println("IFSF dispenser: heartbeat not sent: " + e.getMessage());
		}
	}

	/** The dispenser answers reads of its application databases. */
	private void toDispenser(final @NotNull byte[] bytes) throws IOException
	{
		final IfsfLonMessage request;
		try
		{
			request = IfsfLonMessage.parse(bytes);
		}
		catch (InvalidArgumentException e)
		{
			System.out.println("IFSF dispenser: " + e.getMessage());
			return;
		}
		if (request.getType() != IfsfLonMessage.Type.READ || request.getMsgCode() != IfsfLonMsgCode.MC_APPLICATION_DB || !request.getRecipient().equals(DISPENSER))
		{
			return;
		}
		final Map<Integer, byte[]> database = TABLE.getOrDefault(request.getDbAddress(), Map.of());
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (final byte id : request.getData())
		{
			final byte[] value = database.getOrDefault(id & 0xFF, new byte[0]);
			answer.write(id);
			answer.write(value.length);
			answer.writeBytes(value);
		}
		System.out.println("IFSF dispenser: read of " + request.getDbAddress() + " ids " + Text.bytesToHex(request.getData()) + " from " + request.getOriginator());
		fromDispenser(new IfsfLonMessage(request.getOriginator(), DISPENSER, IfsfLonMsgCode.MC_APPLICATION_DB, IfsfLonMessage.Type.ANSWER, request.getToken(),
				request.getDbAddress(), answer.toByteArray()));
	}
}
