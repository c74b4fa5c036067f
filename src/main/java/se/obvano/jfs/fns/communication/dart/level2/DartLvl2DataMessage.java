/*
 * Builds a DART level 2 DATA frame and splits its payload into level 3 messages. create joins the
 * bytes of the given messages into one payload and passes it through the constructor, so even a
 * created frame's list is what the constructor parses back from those bytes.
 */
package se.obvano.jfs.fns.communication.dart.level2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.jfs.fns.communication.dart.level3.DartLvl3Message;

/**
 * A DART DATA frame and the level 3 transactions it carries.
 */
public class DartLvl2DataMessage extends DartLvl2Message
{
	private final @NotNull List<FuelPointMessage> lvl3Messages;

	public DartLvl2DataMessage(final int fuelPointId, final byte address, final int blockNumber, final @NotNull byte[] data)
	{
		// Only the low four bits of the block number go into the control value: block 17 gives 1.
		super(fuelPointId, address, DATA | (blockNumber & 0x0F), data);
		final List<FuelPointMessage> messages = new ArrayList<>();
		int pos = 0;
		// Each transaction is its number, its length and that many bytes; a cut-off one is dropped.
		while (pos + 2 <= data.length && pos + 2 + (data[pos + 1] & 0xFF) <= data.length)
		{
			// For 01 02 AA BB 03 05 CC, the first message is number 1 with AA BB. The second
			// claims 5 bytes but only 1 remains, so the loop stops there.
			final byte[] lvl3Data = new byte[data[pos + 1] & 0xFF];
			System.arraycopy(data, pos + 2, lvl3Data, 0, lvl3Data.length);
			messages.add(new DartLvl3Message(data[pos] & 0xFF, lvl3Data));
			pos += 2 + lvl3Data.length;
		}
		lvl3Messages = Collections.unmodifiableList(messages);
	}

	/**
	 * Returns a DATA frame carrying the given level 3 messages.
	 */
	public static @NotNull DartLvl2DataMessage create(final int fuelPointId, final byte address, final int blockNumber, final @NotNull FuelPointMessage... messages)
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (final FuelPointMessage message : messages)
		{
			data.writeBytes(message.getAsBytes());
		}
		return new DartLvl2DataMessage(fuelPointId, address, blockNumber, data.toByteArray());
	}

	public @NotNull List<FuelPointMessage> getLvl3Messages()
	{
		return lvl3Messages;
	}

	@Override
	public String toString()
	{
		return super.toString() + ' ' + lvl3Messages;
	}
}
