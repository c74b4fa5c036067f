/*
 * Drives an IfsfLonDevice built on a Lon that runs over Interface, a ComBus subclass. Interface
 * queues every frame the device sends and feeds frames the test builds back in through received.
 * Each test starts the device call on another thread with CompletableFuture, takes the request
 * with nextComm and replies with fromDispenser. The answer and heartbeat timeouts come from system
 * properties that are set before the call and cleared after each test.
 */
package se.obvano.lib.communication.ifsflon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.jfs.sandbox.ifsflonlogparser.IfsfLonLogParser;
import se.obvano.jfs.sandbox.ifsflonlogparser.LogRowItem;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbAddress;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbEntrySet;
import se.obvano.lib.communication.lon.Lon;
import se.obvano.lib.communication.lon.LonSmipCmd;
import se.obvano.lib.enumerations.InOut;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.text.Text;

/**
 * IFSF over LON on a com bus whose far end is the test: the frames as the IFSF LON log parser reads
 * them, answers, reads that get none and heartbeats that stop.
 */
@Timeout(10)
class IfsfLonTest
{
	private static final IfsfLonNodeAddress DISPENSER = new IfsfLonNodeAddress(1, 1);
	private static final IfsfLonDbAddress FP2 = new IfsfLonDbAddress(new int[] {0x22, 0x10});

	/** The LON interface end: frames the FNS wrote, and a way to send it frames. */
	private static final class Interface extends ComBus
	{
		/**
		 * Each frame the device side sends, kept as its own copy of the written range.
		 */
		final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

		Interface()
		{
			// The receive buffer holds 1024 bytes, and a dump count of 0 means no com dumps are
			// written.
			super("lon", ComBusType.IFSF_LON, CDLProtocol.UNDEFINED, 1024, new File("."), 0);
		}

		@Override
		protected void send(final byte[] data, final int offset, final int length)
		{
			written.add(Arrays.copyOfRange(data, offset, offset + length));
		}

		/** The next data frame the FNS sent, set-up frames skipped. */
		byte[] nextComm() throws InterruptedException
		{
			byte[] frame;
			do
			{
				// Waits up to five seconds for each frame, and a null on timeout ends the loop and
				// is returned.
				frame = written.poll(5, TimeUnit.SECONDS);
			}
			while (frame != null && LonSmipCmd.getByProtocolId(InOut.OUT, frame[1]) != LonSmipCmd.OUT_COMM);
			return frame;
		}

		/** A message from the dispenser, as the interface passes it on. */
		void fromDispenser(final IfsfLonMessage message)
		{
			final byte[] bytes = message.getAsBytes();
			// The two-byte {1, 1} prefix before the message bytes matches the one the first test
			// puts before the reply it logs.
			final byte[] data = new byte[2 + bytes.length];
			data[0] = 1;
			data[1] = 1;
			System.arraycopy(bytes, 0, data, 2, bytes.length);
			// QUEUE_INCOMING is ORed into the IN_COMM code before framing, and the frame goes in
			// through received as if it came off the line.
			final byte[] frame = Lon.frame(LonSmipCmd.IN_COMM.getCode() | Lon.QUEUE_INCOMING, data);
			received(frame, 0, frame.length);
		}
	}

	private final Interface lonInterface = new Interface();
	/**
	 * The Lon gets 2 and 1, and the first test shows the device's requests leaving from node
	 * address 2/1.
	 */
	private final IfsfLonDevice device = new IfsfLon(new Lon(lonInterface, 2, 1)).getCreateDevice(DISPENSER);

	@AfterEach
	void close()
	{
		lonInterface.close();
		System.clearProperty("ifsflon.answerTimeoutMs");
		System.clearProperty("ifsflon.heartbeatTimeoutMs");
	}

	private CompletableFuture<IfsfLonDbEntrySet> read()
	{
		// readFromDb returns only with the answer or after the answer timeout, so it runs on
		// another thread while the test acts for the dispenser.
		return CompletableFuture.supplyAsync(() -> device.readFromDb(IfsfLonMsgCode.MC_APPLICATION_DB, FP2, new int[] {0x01, 0x14, 0xFE}));
	}

	/** The items the IFSF LON log parser decodes from an acknowledged row of the frame. */
	private static String logItems(final Path dir, final byte[] frame) throws IOException
	{
		final Path log = dir.resolve("ifsf.log");
		// One tab-separated log row marked Acknowledged, with the frame as spaced hex for the
		// parser to decode.
		Files.writeString(log, "1\t03-15T12:34:56,123456\t-\tAcknowledged\tFNS\tLON\t" + Text.bytesToHex(frame) + "\n");
		final List<LogRowItem> items = IfsfLonLogParser.parse(log.toFile()).getLogRows().get(0).getLogRowItems();
		// The item texts are joined with |, so the padding inside each item shows in the expected
		// strings.
		return items.stream().map(LogRowItem::getText).collect(Collectors.joining("|"));
	}

	@Test
	void aReadAndItsAnswerHaveTheLayoutTheLogParserReads(@TempDir final Path dir) throws Exception
	{
		final CompletableFuture<IfsfLonDbEntrySet> answer = read();
		final byte[] request = lonInterface.nextComm();
		assertEquals("DB_READ    |APP_DB|ADDR:(22 10) |ID(01) |ID(14) |ID(FE) ", logItems(dir, request));
		// The IFSF message starts at index 4 of the OUT_COMM frame, after the framing bytes.
		final IfsfLonMessage read = IfsfLonMessage.parse(Arrays.copyOfRange(request, 4, request.length));
		assertEquals(new IfsfLonNodeAddress(2, 1), read.getOriginator());
		assertEquals(DISPENSER, read.getRecipient());

		final IfsfLonMessage reply = new IfsfLonMessage(read.getOriginator(), DISPENSER, IfsfLonMsgCode.MC_APPLICATION_DB, IfsfLonMessage.Type.ANSWER,
				read.getToken(), FP2, new byte[] {0x01, 0x01, 0x02, 0x14, 0x00, (byte) 0xFE, 0x02, 0x56, 0x78});
		final byte[] replyFrame = Lon.frame(0x18, concat(new byte[] {1, 1}, reply.getAsBytes()));
		assertEquals("ANSWER     |APP_DB|ADDR:(22 10) |ID(01)==[02] |ID(14)==[] |ID(FE)==[56 78] ", logItems(dir, replyFrame));
		lonInterface.fromDispenser(reply);
		// The result keeps the entries in request order, as the parser decoded them from the
		// reply.
		assertEquals("[ID(01)==[02], ID(14)==[], ID(FE)==[56 78]]", answer.get(5, TimeUnit.SECONDS).getEntries(FP2).toString());
	}

	@Test
	void aReadWithoutItsAnswerGivesNull() throws Exception
	{
		// A 300 ms answer timeout ends the read well inside the five-second wait below.
		System.setProperty("ifsflon.answerTimeoutMs", "300");
		final CompletableFuture<IfsfLonDbEntrySet> answer = read();
		final byte[] request = lonInterface.nextComm();
		final IfsfLonMessage read = IfsfLonMessage.parse(Arrays.copyOfRange(request, 4, request.length));
		// An answer with another token, and one from another node, answer nothing.
		lonInterface.fromDispenser(new IfsfLonMessage(read.getOriginator(), DISPENSER, IfsfLonMsgCode.MC_APPLICATION_DB, IfsfLonMessage.Type.ANSWER,
				read.getToken() + 1, FP2, new byte[0]));
		lonInterface.fromDispenser(new IfsfLonMessage(read.getOriginator(), new IfsfLonNodeAddress(1, 2), IfsfLonMsgCode.MC_APPLICATION_DB,
				IfsfLonMessage.Type.ANSWER, read.getToken(), FP2, new byte[0]));
		// Neither mismatched answer completes the read, so it ends with null once the 300 ms run
		// out.
		assertNull(answer.get(5, TimeUnit.SECONDS));
	}

	@Test
	void theDeviceIsOnlineWhileItsHeartbeatsArrive() throws Exception
	{
		System.setProperty("ifsflon.heartbeatTimeoutMs", "300");
		final IfsfLonMessage heartbeat = new IfsfLonMessage(IfsfLonNodeAddress.BROADCAST, DISPENSER, IfsfLonMsgCode.MC_HEARTBEAT,
				IfsfLonMessage.Type.UNSOLICITED, 0, new IfsfLonDbAddress(new int[0]), new byte[0]);
		// The device is offline until its first heartbeat arrives.
		assertFalse(device.isOnline());
		lonInterface.fromDispenser(heartbeat);
		// The heartbeat is handled on another thread, so the test polls for up to about 500 ms for
		// the change.
		for (int i = 0; i < 50 && !device.isOnline(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(device.isOnline());
		// 400 ms without another heartbeat is longer than the 300 ms timeout, so the device goes
		// offline by itself.
		Thread.sleep(400);
		assertFalse(device.isOnline());
	}

	private static byte[] concat(final byte[] a, final byte[] b)
	{
		final byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
