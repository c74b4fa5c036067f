/*
 * Drives DART pumps on a shared serial line as the master. getBus keeps one bus object per serial
 * line, and each fuel point gets a thin handle that forwards to it. send either passes a level 2
 * frame through as it is or wraps a level 3 message in a data frame with the next block number,
 * writes it and waits for the reply. read assembles bytes into frames, skips polls and frames from
 * other addresses, and acknowledges data frames before returning them. The synchronized send and
 * read share the parser and block counter and keep one exchange on the line at a time.
 */
package se.obvano.jfs.fuelnet.fuelpoint.dart;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.communication.FuelPointComBus;
import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2DataMessage;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Message;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Parser;
import se.obvano.jfs.fuelnet.configuration.DispenserProtocol;
import se.obvano.jfs.fuelnet.configuration.FuelPointConfiguration;
import se.obvano.jfs.fuelnet.fuelpoint.FuelPointBus;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Timer;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * A serial line with DART pumps on it, the master side. Data frames from a pump are acknowledged
 * as they are read; level 3 messages sent to a pump go out in data frames with the next block
 * number.
 */
public final class DartFuelPointBus implements FuelPointBus
{
	private static final Logging							LOGGING	= Logging.getInstance(DartFuelPointBus.class.getName());
	/**
	 * One bus per serial line, so every fuel point on a line shares one parser and one block
	 * counter; the map is only touched while synchronized on itself.
	 */
	private static final Map<SerialComBus, DartFuelPointBus>	BUSES	= new HashMap<>();
	/** How long a pump has to answer a frame sent to it. */
	private static final int								REPLY_TIMEOUT_MS	= 200;

	private final @NotNull SerialComBus		comBus;
	private final @NotNull DartLvl2Parser	parser	= new DartLvl2Parser();
	/**
	 * The block number of the last data frame sent by any pump handle on this line; it runs 1 to
	 * 15, then 0, and is guarded by the lock of send.
	 */
	private int								blockNumber;

	private DartFuelPointBus(final @NotNull SerialComBus comBus)
	{
		this.comBus = comBus;
	}

	/**
	 * Returns the DART bus on the serial line, the same one for every fuel point on that line.
	 */
	public static @NotNull DartFuelPointBus getBus(final @NotNull SerialComBus comBus, final @NotNull FuelPointConfiguration configuration)
			throws InvalidArgumentException
	{
		// The protocol is checked before the lookup, so a non-DART configuration never creates a
		// map entry.
		checkProtocol(configuration);
		synchronized (BUSES)
		{
			// computeIfAbsent under the map's lock gives concurrent callers for the same line the
			// same instance.
			return BUSES.computeIfAbsent(comBus, DartFuelPointBus::new);
		}
	}

	private static void checkProtocol(final @NotNull FuelPointConfiguration configuration) throws InvalidArgumentException
	{
		if (configuration.getDispenserProtocol() != DispenserProtocol.DART)
		{
			throw new InvalidArgumentException("Not a DART fuel point: " + configuration);
		}
	}

	@Override
	public @NotNull FuelPointComBus createFuelPointComBus(final @NotNull FuelPointConfiguration configuration) throws InvalidArgumentException
	{
		checkProtocol(configuration);
		final int fuelPointId = configuration.getId();
		// The cast keeps only the low 8 bits of the device address.
		final byte address = (byte) configuration.getDeviceAddress();
		return new FuelPointComBus()
		{
			@Override
			public void reserveBus(final long timeoutMs) throws TimeoutException
			{
				comBus.reserveBus(timeoutMs);
			}

			@Override
			public @Nullable FuelPointMessage sendMessage(final @NotNull FuelPointMessage message) throws IOException
			{
				return send(fuelPointId, address, message);
			}

			@Override
			public @Nullable FuelPointMessage readMessage(final byte fuelPointId, final byte address, final int timeoutMs) throws IOException
			{
				// This uses the id and address passed in, not the configured ones captured above.
				return read(fuelPointId, address, timeoutMs);
			}
		};
	}

	/**
	 * Synchronized on the bus, so the write and the read of its reply finish before another fuel
	 * point can use the line; read takes the same monitor again.
	 */
	private synchronized @Nullable FuelPointMessage send(final int fuelPointId, final byte address, final @NotNull FuelPointMessage message) throws IOException
	{
		final DartLvl2Message frame;
		if (message instanceof DartLvl2Message)
		{
			frame = (DartLvl2Message) message;
		}
		else
		{
			// Masking to 4 bits wraps the counter: 15 becomes 0, and the first frame after
			// creation gets 1.
			blockNumber = (blockNumber + 1) & 0x0F;
			frame = DartLvl2DataMessage.create(fuelPointId, address, blockNumber, message);
		}
		LOGGING.debug("Sending " + frame, "sendMessage()");
		comBus.write(frame.getAsBytes());
		// The reply is matched against the frame's address, which for a passed-through level 2
		// frame may differ from the configured address.
		return read(fuelPointId, frame.getAddress(), REPLY_TIMEOUT_MS);
	}

	private synchronized @Nullable DartLvl2Message read(final int fuelPointId, final byte address, final int timeoutMs) throws IOException
	{
		final Timer timer = new Timer(timeoutMs);
		int value;
		// The loop stops when the read returns a negative value, and the method then answers null.
		while ((value = comBus.read(timer)) >= 0)
		{
			// parse gives null for bytes that do not yet complete a frame, so reading goes on.
			final DartLvl2Message message = parser.parse(fuelPointId, (byte) value);
			// A pump never sends a poll: one read here is the master's own, echoed by the line.
			if (message == null || message.getKind() == DartLvl2Message.POLL)
			{
				continue;
			}
			if (message.getAddress() != address)
			{
				LOGGING.warning("Dropped a frame from another pump: " + message, "readMessage()");
				continue;
			}
			if (message.getKind() == DartLvl2Message.DATA)
			{
				// A data frame is acknowledged at once with ACK combined with its own block number
				// and no data, before the caller sees it.
				comBus.write(DartLvl2Message.create(fuelPointId, address, DartLvl2Message.ACK | message.getBlockNumber(), new byte[0]).getAsBytes());
			}
			return message;
		}
		return null;
	}
}
