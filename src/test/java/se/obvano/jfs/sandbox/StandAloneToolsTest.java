/*
 * Runs stand-alone tools each in a fresh JVM whose working directory is the temp directory, where
 * the test first writes the tool's input files. run fixes the timezone to UTC and AWT to headless,
 * feeds standard input, requires exit code 0 within 20 s and returns the merged output. canRecords
 * and rdosTime build the binary CAN and LON log records that several dump tests share, so their
 * expected text follows from the numbers put there. A few tests call classes in this JVM instead:
 * the IFSF LON log parser, the process list, the TLS port forwarder and a Swing dialog.
 */
package se.obvano.jfs.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.jfs.sandbox.add_later.Processes;
import se.obvano.jfs.sandbox.cryptest.TLSPortForwardServer;
import se.obvano.jfs.sandbox.ifsflonlogparser.IfsfLonLogParser;
import se.obvano.jfs.sandbox.ifsflonlogparser.LogRow;
import se.obvano.jfs.sandbox.ifsflonlogparser.LogRowItem;
import se.obvano.jfs.sandbox.midtest.CreateMidDialog;

/**
 * The stand-alone tools, each run as the README says: a java process in a working directory
 * that holds its input files.
 */
class StandAloneToolsTest
{
	@TempDir
	Path dir;

	private String run(final String input, final String main, final String... args) throws Exception
	{
		// UTC makes the times the tools print line up with the UTC times the records are built
		// from.
		final List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.timezone=UTC", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "se.obvano.jfs.sandbox." + main));
		cmd.addAll(List.of(args));
		final Process process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing standard input after writing gives the tool end-of-input; an empty input string
		// closes it at once.
		try (OutputStream in = process.getOutputStream())
		{
			in.write(input.getBytes());
		}
		// Reading to end of output before waitFor keeps the child from blocking on a full pipe.
		final String out = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), out);
		return out;
	}

	/** Six frames (modules 2, 3, 10 and 11) in the 21-byte record, 250 ms apart from 2018-03-22 17:40 UTC. */
	private byte[] canRecords()
	{
		// Each row is a frame id followed by up to eight data bytes.
		final int[][] frames = {{0x440, 1, 2, 3}, {0x041, 0x92, 5, 0x12, 0xAA, 0xBB}, {0x07E, 0xFC, 3, 0x18, 1},
				{0x464, 9, 8, 7, 6, 5, 4, 3, 2}, {0x140, 0x55}, {0x168, 0x66, 0x77}};
		// 21 bytes per record: 4 time, 4 hours, 4 id, 8 data and 1 length; six frames make 126
		// bytes, little-endian.
		final ByteBuffer out = ByteBuffer.allocate(21 * frames.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames.length; i++)
		{
			// Frames are 250 ms apart, so the sixth lands at 17:40:01.250.
			rdosTime(out, LocalDateTime.of(2018, 3, 22, 17, 40).plus(250L * i, ChronoUnit.MILLIS));
			// The id sits 18 bits up in its four bytes; 0x440 gives 0x11000000 and 0x041 gives
			// 0x01040000.
			out.putInt(frames[i][0] << 18);
			for (int d = 1; d <= 8; d++)
			{
				// Data is padded with zeros to eight bytes, and the length byte counts only the
				// real ones: {0x140, 0x55} gives 1.
				out.put((byte) (d < frames[i].length ? frames[i][d] : 0));
			}
			out.put((byte) (frames[i].length - 1));
		}
		return out.array();
	}

	private static void rdosTime(final ByteBuffer out, final LocalDateTime utc)
	{
		// Seconds into the hour are scaled by 1_193_046 and the milliseconds by the same factor
		// over 1000, in long; 250 ms adds 298261. At 17:40:01 the product is 2401 × 1_193_046 =
		// 2,864,503,446, above Integer.MAX_VALUE, so the cast wraps it; 3600 × 1_193_046 is below
		// 2^32, so the low 32 bits still hold the exact value.
		out.putInt((int) ((utc.getMinute() * 60 + utc.getSecond()) * 1_193_046L + utc.getNano() / 1_000_000 * 1_193_046L / 1000));
		// The second field counts whole hours from 0001-01-01 00:00 to the record's time.
		out.putInt((int) ChronoUnit.HOURS.between(LocalDateTime.of(1, 1, 1, 0, 0), utc));
	}

	@Test
	void pwmMsgMakerTakesDefaultsAndTwoDigitSegments() throws Exception
	{
		// Four empty lines take every default; the second run answers 12 at the third prompt. Only
		// the tail of the output is compared.
		assertTrue(run("\n\n\n\n", "pwm.PWMMsgMaker").endsWith("$02$30$31$30$31$31$32$33$34$17$13"));
		assertTrue(run("\n\n12\n\n", "pwm.PWMMsgMaker").endsWith("$02$30$31$30$31$32$31$32$33$34$17$21"));
	}

	@Test
	void dateLoggerPrintsNumberedDates() throws Exception
	{
		// Started directly, without run's exit check, and destroyed after its first two lines have
		// been read.
		final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "se.obvano.jfs.sandbox.trash.DateLogger").start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream())))
		{
			assertEquals("Version 0.001....", out.readLine());
			// The second line starts with counter 0 and then two three-letter words.
			assertTrue(out.readLine().matches("0 - \\w{3} \\w{3} .*"));
		}
		finally
		{
			process.destroy();
		}
	}

	@Test
	void bcdAndChecksumAndBigDecimalTools() throws Exception
	{
		assertTrue(run("", "trash.Test4").contains("00 00 09 99 00 00"));
		assertEquals("0x58", run("", "trash.Test5").trim());
		assertTrue(run("", "trash.Test6").contains("sum=3.9999"));
	}

	@Test
	void beeperWaitsTheDelayBeforeEachBeep() throws Exception
	{
		final long start = System.nanoTime();
		run("", "trash.Beeper", "300", "2");
		// At least 2 × 300 + 3 × 900 = 3300 ms must pass.
		assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() >= 2 * 300 + 3 * 900);
	}

	@Test
	void csvTestWritesCategoryFilesAndCounts() throws Exception
	{
		// Code 219 appears twice, which gives FILLING_INTERRUPTED;2 as the first output line.
		Files.writeString(dir.resolve("events.csv"), "d1;219;S1;stop\nd2;405;S1;p3\nd3;219;S2;stop\nd4;1;S1;admin\nd5;95;S1;card\n");
		final String out = run("", "trash.CSVTest", "events.csv");
		assertTrue(out.startsWith("FILLING_INTERRUPTED;2\n"), out);
		assertTrue(out.endsWith("Total included events: 5\n"), out);
		assertEquals(List.of("\"d1\";\"FILLING_INTERRUPTED\";\"S1\";\"stop\"", "\"d3\";\"FILLING_INTERRUPTED\";\"S2\";\"stop\""),
				Files.readAllLines(dir.resolve("fillingIssueEvents.csv")));
		assertEquals(1, Files.readAllLines(dir.resolve("pumpOnlineEvents.csv")).size());
		assertEquals(4, Files.readAllLines(dir.resolve("allEventsCounted.csv")).size());
	}

	@Test
	void eventTypeIdPrintsConstantLines() throws Exception
	{
		// The second row has spaces, quotes and a quoted comma; its expected constant drops the
		// prefix and starts an underscore-separated word at every capital, turning VRM into V_R_M.
		Files.writeString(dir.resolve("EventTypes.csv"), "1,EVNTUserAdd,\"Added\"\n3, \"EVNTEventVRMControllerAdd\", \"x, y\"\n");
		assertEquals("USER_ADD(1),\nV_R_M_CONTROLLER_ADD(3),\n", run("", "trash.EventTypeId"));
	}

	@Test
	void test3HashesTheBufferOfTestData() throws Exception
	{
		Files.writeString(dir.resolve("test.data"), "fuel\n");
		// The expected hash covers the whole 512-byte buffer, the five file bytes followed by 507
		// zeros, while the tool reports only 5 bytes read.
		final byte[] buffer = new byte[512];
		System.arraycopy("fuel\n".getBytes(), 0, buffer, 0, 5);
		final StringBuilder sha = new StringBuilder();
		for (final byte b : MessageDigest.getInstance("SHA-256").digest(buffer))
		{
			sha.append(String.format("%02X", b));
		}
		final String out = run("", "trash.Test3");
		assertTrue(out.contains("Read bytes: 5\n") && out.contains("SHA-256: " + sha + "\n"), out);
	}

	@Test
	void lonTest1DumpsTheLogEntries() throws Exception
	{
		// One 128-byte entry: time fields, then 'R', a length of 3 and three data bytes,
		// zero-padded.
		final ByteBuffer entry = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		rdosTime(entry, LocalDateTime.of(2018, 3, 22, 17, 40, 1));
		entry.put((byte) 'R').put((byte) 3).put(new byte[]{0x18, 0x0F, 0x3C});
		Files.write(dir.resolve("lon.ldd"), entry.array());
		assertEquals("[@20180322 17:40:01.000] R (180F3C)\n", run("", "lon.Test1"));
	}

	@Test
	void canDumpFiltersOnModuleAndPort() throws Exception
	{
		Files.write(dir.resolve("can.cdd"), canRecords());
		final String all = run("", "lon.can.CanDump", "can.cdd");
		assertEquals(6, all.lines().count());
		assertTrue(all.contains("MOD_02->FNS ShortStackMessage, type: Data to send(TX_QUEUE), length: 5"), all);
		assertTrue(all.contains("MOD_03->FNS ShortStackMessage, type: Data received(INCOMING), length: 3"), all);
		// Module 3 keeps its two frames, port 2 narrows that to the one FNS->MOD_03 frame, and
		// module 0 matches nothing, so the output is empty.
		final String module3 = run("", "lon.can.CanDump", "can.cdd", "3");
		assertTrue(module3.lines().count() == 2 && module3.contains("FNS->MOD_03 Data on port 2") && module3.contains("MOD_03->FNS ShortStack"), module3);
		final String port2 = run("", "lon.can.CanDump", "can.cdd", "3", "2");
		assertTrue(port2.endsWith("FNS->MOD_03 Data on port 2 - 09 08 07 06 05 04 03 02\n") && port2.lines().count() == 1, port2);
		assertEquals("", run("", "lon.can.CanDump", "can.cdd", "0"));
	}

	@Test
	void socarFileToolsReadTheRecords() throws Exception
	{
		// The record file goes under a directory named c: inside the working directory, where
		// SocarTest looks for socarcan.cdd.
		Files.createDirectory(dir.resolve("c:"));
		Files.write(dir.resolve("c:/socarcan.cdd"), canRecords());
		final String socar = run("", "lon.can.SocarTest");
		assertTrue(socar.contains(": FNS [010203]\n") && socar.contains(": ATG PORT SETTINGS [920512AABB]\n"), socar);
		assertFalse(socar.contains("[55]"), "module 10 is not module 2: " + socar);
		final List<String> lines = run("", "lon.lonana.RdosLonAnalyzer").lines().collect(Collectors.toList());
		assertEquals(6, lines.size());
		// 1521740400000 is 2018-03-22 17:40:00.000 UTC in epoch milliseconds; the sixth line is
		// 1250 ms later.
		assertEquals("1521740400000 01 02 03 FNS->MOD_02 Data on port 1 - 01 02 03", lines.get(0));
		assertEquals("1521740401250 66 77 MOD_11->FNS Data on port 3 - 66 77", lines.get(5));
	}

	@Test
	void canDumpParserPrintsEntriesOfItsWindow() throws Exception
	{
		Files.write(dir.resolve("can.cdd"), canRecords());
		final String out = run("", "candump.CanDumpParser", "can.cdd");
		// The bracketed value is the top 16 bits of the stored id field: 0x11000000 shows as
		// 0x1100 and 0x01040000 as 0x104.
		assertTrue(out.startsWith("20180322-17:40:00.000 (0x1100):010203\n20180322-17:40:00.250 (0x104):920512AABB\n"), out);
		assertEquals(6, out.lines().count());
	}

	@Test
	void ifsfLonLogRowsAreDecoded() throws Exception
	{
		// The header shared by every row; row 6 carries only the header and comes out as RAW.
		final String head = "0F 00 01 02 01 01 0A 00 00 80 ";
		// Value lengths are hex bytes: 10 is 16 values, 0A is 10.
		final String v16 = "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F", v10 = "A0 A1 A2 A3 A4 A5 A6 A7 A8 A9";
		// Fields are tab-separated and the time has no year; row 5 dated 02-29 must still parse,
		// with month 2.
		final Path log = Files.writeString(dir.resolve("ifsf.log"), "1\t03-15T12:34:56,123456\tx\tAcknowledged\tN1\tN2\t" + head + "01 00 21 02 21 11 01 02\n"
				+ "2\t03-15T12:34:57,000000\tx\tAcknowledged\tN2\tN1\t" + head + "21 00 21 01 21 01 01 05 02 02 12 34 05 10 " + v16 + "\n"
				+ "3\t03-15T12:34:58,000000\tx\tAcknowledged\tN1\tN2\t" + head + "41 00 21 01 21 03 01 07 06 0A " + v10 + "\n"
				+ "4\t03-15T12:34:59,000000\tx\tAcknowledged\tN2\tN1\t" + head + "81 00 21 01 21 04 01 02\n"
				+ "5\t02-29T00:00:00,000000\tx\tAcknowledged\tN2\tN1\t" + head + "E1 00 21 01 21 05 03 02 04 00\n"
				+ "6\t03-15T12:35:00,000000\tx\tAcknowledged\tN2\tN1\t" + head + "\n");
		final List<String> rows = new ArrayList<>();
		for (final LogRow row : IfsfLonLogParser.parse(log.toFile()).getLogRows())
		{
			// Each row is reduced to its number, its month and its items' texts joined by |.
			rows.add(row.getRowNr() + " " + row.getTime().getMonthValue() + " " + row.getLogRowItems().stream().map(LogRowItem::getText).collect(Collectors.joining("|")));
		}
		assertEquals(List.of("1 3 DB_READ    |APP_DB|ADDR:(21 11) |ID(01) |ID(02) ",
				"2 3 ANSWER     |APP_DB|ADDR:(21) |ID(01)==[05] |ID(02)==[12 34] |ID(05)==[" + v16 + "] ",
				"3 3 DB_WRITE   |APP_DB|ADDR:(21) |ID(03)==[07] |ID(06)==[" + v10 + "] ",
				"4 3 UNSOLICITED|APP_DB|ADDR:(21) |ID(04)==[02] ",
				"5 2 ACKNOWLEDGE|APP_DB|ADDR:(21) |NAK05 |ID(03)==[READ ONLY] |ID(04)==[ACK] ", "6 3 RAW: " + head), rows);
	}

	@Test
	void processListHoldsThisProcessOnLinux()
	{
		assertEquals("?", Processes.getProcessList().get((int) ProcessHandle.current().pid()));
	}
	@Test
	void tlsPortForwardServerCarriesBytesToTheDestinationAndBack() throws Exception
	{
		final Path store = dir.resolve("server.pkcs12");
		// keytool writes an RSA key pair for localhost into a PKCS12 store in the temp directory;
		// its output is drained before waitFor.
		final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.toString(),
				"-storepass", "password").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		// As main does, before the default SSL context is built.
		System.setProperty("javax.net.ssl.keyStore", store.toString());
		System.setProperty("javax.net.ssl.keyStorePassword", "password");
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		try
		{
			// Nothing listens on the destination port until the first client has been turned away.
			final int port;
			final int destPort;
			// Two throwaway server sockets reserve two free loopback ports and are closed at once,
			// so nothing listens on destPort yet.
			try (ServerSocket free = new ServerSocket(0, 1, loopback); ServerSocket dest = new ServerSocket(0, 1, loopback))
			{
				port = free.getLocalPort();
				destPort = dest.getLocalPort();
			}
			new TLSPortForwardServer(loopback, port, loopback, destPort, 5).start();

			// The client trusts only the certificate in the generated store.
			final KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(Files.newInputStream(store), "password".toCharArray());
			final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			final SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			try (SSLSocket refused = connect(context, loopback, port))
			{
				refused.setSoTimeout(10_000);
				// With nothing on the destination port, the handshake of this first connection
				// must fail with an IOException; the 10 s read timeout bounds the wait.
				assertThrows(IOException.class, refused::startHandshake);
			}
			// A listener on destPort now echoes everything it reads back on the same socket until
			// the client closes.
			try (ServerSocket echo = new ServerSocket(destPort, 5, loopback))
			{
				new Thread(() -> {
					try (Socket socket = echo.accept())
					{
						socket.getInputStream().transferTo(socket.getOutputStream());
					}
					catch (IOException e)
					{
						// the test fails on the client side
					}
				}).start();
				try (Socket tls = connect(context, loopback, port))
				{
					tls.setSoTimeout(10_000);
					tls.getOutputStream().write("ping".getBytes());
					// "ping" must go from the client through the forwarder to the echo and back.
					assertEquals("ping", new String(tls.getInputStream().readNBytes(4)));
				}
			}
		}
		finally
		{
			// Clearing the properties keeps them from reaching other tests in this JVM.
			System.clearProperty("javax.net.ssl.keyStore");
			System.clearProperty("javax.net.ssl.keyStorePassword");
		}
	}

	private static SSLSocket connect(final SSLContext context, final InetAddress address, final int port) throws Exception
	{
		// Retries refused connections up to 100 times, 100 ms apart (about 10 s), while the
		// forwarder is not yet listening; other exceptions propagate.
		for (int tries = 0; ; tries++)
		{
			try
			{
				return (SSLSocket) context.getSocketFactory().createSocket(address, port);
			}
			catch (ConnectException e)
			{
				assertTrue(tries < 100, "server did not listen");
				Thread.sleep(100);
			}
		}
	}

	@Test
	void createMidDialogOpensAndClosesOnCancel() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		final CreateMidDialog[] dialog = new CreateMidDialog[1];
		// The dialog is built and packed on the event thread; the one-element array lets the
		// lambda hand it out.
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new CreateMidDialog();
			dialog[0].pack();
		});
		SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
		// Up to 100 polls of 50 ms (5 s) for the dialog to appear.
		for (int i = 0; i < 100 && !dialog[0].isShowing(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(dialog[0].isShowing());
		SwingUtilities.invokeAndWait(() -> cancelButton(dialog[0].getContentPane()).doClick());
		// Checked on the event thread after the click: the dialog must no longer be displayable.
		SwingUtilities.invokeAndWait(() -> assertFalse(dialog[0].isDisplayable()));
	}

	private static JButton cancelButton(final Container container)
	{
		for (final Component component : container.getComponents())
		{
			if (component instanceof JButton button && "Cancel".equals(button.getText()))
			{
				return button;
			}
			// Searches depth-first; if no Cancel button exists, null comes back and the caller's
			// doClick throws NullPointerException, failing the test.
			if (component instanceof Container inner && cancelButton(inner) != null)
			{
				return cancelButton(inner);
			}
		}
		return null;
	}
}
