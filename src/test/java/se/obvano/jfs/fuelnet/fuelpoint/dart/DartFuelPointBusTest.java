/*
 * Tests DartFuelPointBus in two ways. Most tests use Line, a SerialComBus with no port that
 * records every write and, when an answer is set, feeds it back through received() during that
 * write; a fuel point com bus built on it is then checked for what it sends and returns. The other
 * test runs DartDriverTest02 against a separate pump process joined by socat ptys, then checks the
 * driver's log lines on System.err and the com dumps in the ComLog directory. That test also
 * deletes the dumps and the directory.
 */
package se.obvano.jfs.fuelnet.fuelpoint.dart;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import se.obvano.jfs.fns.communication.FuelPointComBus;
import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2DataMessage;
import se.obvano.jfs.fns.communication.dart.level3.DartLvl3Message;
import se.obvano.jfs.fns.communication.dart.level3.master.DartPollMsg;
import se.obvano.jfs.fuelnet.configuration.DispenserProtocol;
import se.obvano.jfs.fuelnet.configuration.FuelPointConfiguration;
import se.obvano.jfs.fuelnet.fuelpoint.DeviceDetectionMode;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.jfs.sandbox.trash.DartDriverTest02;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.file.cdl.CDLProtocol;

class DartFuelPointBusTest
{
	/**
	 * One DART fuel point configuration shared by every test; its pump is addressed as 0x50 in the
	 * bytes checked below.
	 */
	private static final FuelPointConfiguration CONFIGURATION = FuelPointConfiguration.createMemoryConfiguration(1, 80, "TestPump01",
			DispenserProtocol.DART, DeviceDetectionMode.MODULE_PORT_ADDR, 1, 1, 80, true);

	/** A line whose far end answers each write with the bytes set in {@code answer}, once. */
	private static final class Line extends SerialComBus
	{
		/**
		 * Collects every write in order, so a test can compare all bytes a call sent.
		 */
		final ByteArrayOutputStream	sent	= new ByteArrayOutputStream();
		byte[]						answer;

		Line()
		{
			super("line", ComBusType.GENERIC_SERIAL, CDLProtocol.DART, 256, new File("."), 0);
		}

		/**
		 * Nothing to apply, since no real port is opened.
		 */
		@Override
		protected void applyComSettings(BitRate bitRate, DataBits dataBits, Parity parity, StopBits stopBits, Duplex duplex)
		{
		}

		@Override
		protected void send(byte[] data, int offset, int length)
		{
			sent.write(data, offset, length);
			if (answer != null)
			{
				// The answer is delivered inside send, so it is already received when the bus
				// starts waiting for a reply.
				received(answer, 0, answer.length);
				// Cleared so that later writes, such as an acknowledgment, get no answer.
				answer = null;
			}
		}
	}

	@Test
	void dartDriverTest02LogsEachAnswerOfThePumpStandInAndDumps() throws Exception
	{
		final Path dir = Files.createTempDirectory("dart");
		// The COM10 link is made in the working directory; the other end is the pump path in the
		// temp dir.
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM10", "pty,raw,echo=0,link=" + dir.resolve("pump")).start();
		Process pump = null;
		final PrintStream err = System.err;
		final ByteArrayOutputStream logged = new ByteArrayOutputStream();
		final Thread job = new Thread(() ->
		{
			try
			{
				DartDriverTest02.main(new String[0]);
			}
			catch (Exception e)
			{
				// Interrupted: the job has no other way out.
			}
		});
		try
		{
			// Waits at most 50 times 50 ms for socat to create the pump link.
			for (int i = 0; i < 50 && !Files.exists(dir.resolve("pump")); i++)
			{
				Thread.sleep(50);
			}
			// A second JVM with the same class path runs stubs.DartPumpStandIn on the pump end;
			// redirectErrorStream merges its error output into its standard output.
			pump = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"stubs.DartPumpStandIn", dir.resolve("pump").toString()).redirectErrorStream(true).start();
			// The job's console logging takes System.err as it is when the job's class is set up.
			System.setErr(new PrintStream(logged, true));
			job.start();
			// Polls for at most five seconds until the EOT response is logged.
			for (int i = 0; i < 100 && !logged.toString().contains("RESPONSE: FP1 EOT"); i++)
			{
				Thread.sleep(50);
			}
		}
		finally
		{
			job.interrupt();
			job.join(2000);
			System.setErr(err);
			if (pump != null)
			{
				pump.destroy();
			}
			socat.destroy();
			// Waits up to two seconds for socat to exit, so its pty links are gone when the method
			// returns.
			socat.waitFor(2, TimeUnit.SECONDS);
		}
		final String text = logged.toString();
		assertTrue(text.contains("RESPONSE: FP1 DATA adr 0x50 #0 [DC1 pump status: PUMP NOT PROGRAMMED]"), text);
		assertTrue(text.contains("RESPONSE: FP1 EOT adr 0x50 #1"), text);
		// ComLog is relative to the working directory; each dump must hold a poll sent as TX, and
		// the files and the directory are deleted so a rerun starts empty.
		final File[] dumps = new File("ComLog").listFiles();
		assertNotNull(dumps);
		for (final File dump : dumps)
		{
			assertTrue(Files.readString(dump.toPath()).contains(" TX 50 20 FA"));
			Files.delete(dump.toPath());
		}
		// Checked after the loop, so the run must have written at least one dump.
		assertTrue(dumps.length > 0);
		Files.delete(Path.of("ComLog"));
	}

	@Test
	void pollWithNoAnswerGivesNull() throws Exception
	{
		final Line line = new Line();
		final FuelPointComBus fuelPoint = DartFuelPointBus.getBus(line, CONFIGURATION).createFuelPointComBus(CONFIGURATION);
		// No answer is set, so sending a poll returns null, and reading afterwards finds nothing.
		assertNull(fuelPoint.sendMessage(DartPollMsg.create((byte) 1, (byte) 80)));
		assertNull(fuelPoint.readMessage((byte) 1, (byte) 80, 10));
		assertEquals("50 20 FA", Logging.bytesToHex(line.sent.toByteArray()));
	}

	@Test
	void dataFromThePumpIsAcknowledgedAndDataToItGoesOutInNumberedBlocks() throws Exception
	{
		final Line line = new Line();
		final FuelPointComBus fuelPoint = DartFuelPointBus.getBus(line, CONFIGURATION).createFuelPointComBus(CONFIGURATION);
		// The same bytes as MSG2 in DartLvl2Test.
		line.answer = new byte[]{80, 51, 3, 4, 0, 0, 0, 2, 3, 4, 0, 0, 0, 18, 87, 105, 3, -6};
		final FuelPointMessage reply = fuelPoint.sendMessage(DartPollMsg.create((byte) 1, (byte) 80));
		assertEquals(2, ((DartLvl2DataMessage) reply).getLvl3Messages().size());
		// After the data reply the bus writes three more bytes, 50 C3 FA, which the test name
		// calls the acknowledgment.
		assertEquals("50 20 FA 50 C3 FA", Logging.bytesToHex(line.sent.toByteArray()));

		line.sent.reset();
		line.answer = new byte[]{80, (byte) 0xC1, -6};
		// The reply 50 C1 FA is returned as an acknowledgment numbered 1; substring(4) cuts the
		// first four characters of its text before comparing.
		final FuelPointMessage ack = fuelPoint.sendMessage(new DartLvl3Message(1, new byte[]{6}));
		assertEquals("ACK adr 0x50 #1", ack.toString().substring(4));
		// Only the start of the written frame is compared; the bytes after the data are not
		// checked.
		assertTrue(Logging.bytesToHex(line.sent.toByteArray()).startsWith("50 31 01 01 06 "));
	}
}
