/*
 * Tests DART level 2 framing. DartLvl2Parser is fed one byte at a time and returns a message only
 * when a frame completes, so the tests collect the non-null results. They check that real pump
 * frames parse and encode back to the same bytes, that an SF byte inside the data survives a send
 * and a parse, that frames with a bad CRC and stray bytes are dropped without losing the next
 * frame, and what DartDriverTest01.main prints.
 */
package se.obvano.jfs.fns.communication.dart;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.obvano.jfs.fns.communication.dart.level2.DartLvl2DataMessage;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Message;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Parser;
import se.obvano.jfs.fns.communication.dart.level3.DartLvl3Message;
import se.obvano.jfs.fns.communication.dart.level3.master.DartEotMsg;
import se.obvano.jfs.sandbox.trash.DartDriverTest01;

class DartLvl2Test
{
	// msg2 and msg3 of trash/DartDriverTest01, as a pump sent them.
	private static final byte[]	MSG2	= {80, 51, 3, 4, 0, 0, 0, 2, 3, 4, 0, 0, 0, 18, 87, 105, 3, -6};
	private static final byte[]	MSG3	= {80, 48, 1, 1, 0, (byte) 159, 92, 3, -6};

	private static List<DartLvl2Message> parse(final DartLvl2Parser parser, final byte[] bytes)
	{
		final List<DartLvl2Message> messages = new ArrayList<>();
		for (final byte b : bytes)
		{
			// Every byte goes to the same parser, so a frame split over several calls is put
			// together from the parser's own state.
			final DartLvl2Message message = parser.parse(-1, b);
			if (message != null)
			{
				messages.add(message);
			}
		}
		return messages;
	}

	@Test
	void dartDriverTest01PrintsCrcAndBothParses() throws Exception
	{
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println visible at once to the polling loop below.
		System.setOut(new PrintStream(printed, true));
		// main runs on its own thread so the test can stop it with an interrupt once the wanted
		// output is printed.
		final Thread job = new Thread(() ->
		{
			try
			{
				DartDriverTest01.main(new String[0]);
			}
			catch (Exception e)
			{
				// Interrupted in its closing sleep.
			}
		});
		try
		{
			job.start();
			// Polls for at most 100 times 50 ms, five seconds, for the end of the driver's loop.
			for (int i = 0; i < 100 && !printed.toString().contains("While loop done!"); i++)
			{
				Thread.sleep(50);
			}
		}
		finally
		{
			// The interrupt ends the job, and System.out is restored in finally even when the wait
			// fails.
			job.interrupt();
			job.join(2000);
			System.setOut(out);
		}
		final String text = printed.toString();
		assertTrue(text.contains("CRC: 57 69"), text);
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// exact number of matches; two are expected.
		assertEquals(2, text.split("     DC1 pump status: PUMP NOT PROGRAMMED\\[01 01 00]", -1).length - 1, text);
	}

	@Test
	void realFramesPassTheCrcAndCarryTheirTransactions()
	{
		final List<DartLvl2Message> messages = parse(new DartLvl2Parser(), concat(MSG2, MSG3));
		assertEquals(2, messages.size());
		final DartLvl2DataMessage nozzle = (DartLvl2DataMessage) messages.get(0);
		assertEquals(3, nozzle.getBlockNumber());
		// Encoding the parsed frame gives back the pump's bytes, so encoding and parsing agree
		// byte for byte.
		assertEquals("[DC3 price 000000, nozzle 2 in, DC3 price 000000, nozzle 2 out]", nozzle.getLvl3Messages().toString());
		// Encoding the parsed frame gives back the pump's bytes, CRC included.
		assertArrayEquals(MSG2, nozzle.getAsBytes());
		assertArrayEquals(MSG3, messages.get(1).getAsBytes());
	}

	@Test
	void sfInsideAFrameIsStuffedAndRead()
	{
		final DartLvl2DataMessage sent = DartLvl2DataMessage.create(1, (byte) 0x50, 2,
				new DartLvl3Message(DartLvl3Message.FILLED_VOLUME_AND_AMOUNT, new byte[]{0, 0, 7, 0x32, 0, 0, 0x16, (byte) 0xFA}));
		final byte[] frame = sent.getAsBytes();
		// 0xFA is counted over the whole encoded frame; exactly two are expected, with 0x10 at
		// index 11.
		int sfCount = 0;
		for (final byte b : frame)
		{
			sfCount += b == (byte) 0xFA ? 1 : 0;
		}
		assertEquals(2, sfCount);
		assertEquals(0x10, frame[11]);
		final List<DartLvl2Message> received = parse(new DartLvl2Parser(), frame);
		assertEquals(1, received.size());
		// The parsed data equals what was sent, so the parser undoes the stuffing and does not end
		// the frame at the data's 0xFA.
		assertArrayEquals(sent.getData(), received.get(0).getData());
	}

	@Test
	void badCrcAndNoiseAreDroppedAndTheNextFrameStillParses()
	{
		// clone keeps MSG3 unchanged for the other tests; changing byte 4 makes its CRC fail.
		final byte[] bad = MSG3.clone();
		bad[4] = 1;
		final byte[] eot = new DartEotMsg(-1, (byte) 0x50, 0).getAsBytes();
		// The stream is the bad frame, two stray bytes, an EOT frame and the bytes
		// DartFuelPointBusTest sees sent for a poll; only the last two may come out as messages.
		final List<DartLvl2Message> messages = parse(new DartLvl2Parser(), concat(bad, new byte[]{0x33, -6}, eot, new byte[]{0x50, 0x20, -6}));
		assertEquals(2, messages.size());
		assertTrue(messages.get(0) instanceof DartEotMsg);
		assertEquals(DartLvl2Message.POLL, messages.get(1).getKind());
	}

	private static byte[] concat(final byte[]... parts)
	{
		final ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (final byte[] part : parts)
		{
			all.writeBytes(part);
		}
		return all.toByteArray();
	}
}
