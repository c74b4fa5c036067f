package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jssc.SerialPort;

import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.JSSCSerialComBus;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.file.cdl.CDLProtocol;

/** The transfer clients against their servers over the two ends of a socat pty pair. */
@Timeout(30)
class ComBusDataTransferTest
{
	private Process socat;
	private Path dir;
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private SerialComBus a;
	private SerialComBus b;

	@BeforeEach
	void startLine() throws Exception
	{
		dir = Files.createTempDirectory("rs485");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("a"), "pty,raw,echo=0,link=" + dir.resolve("b")).start();
		for (int i = 0; i < 50 && !Files.exists(dir.resolve("b")); i++)
		{
			Thread.sleep(50);
		}
		System.setOut(new PrintStream(printed, true));
	}

	@AfterEach
	void stopLine() throws Exception
	{
		System.setOut(out);
		a.close();
		b.close();
		socat.destroy();
		socat.waitFor(2, TimeUnit.SECONDS);
		Files.deleteIfExists(dir);
	}

	/** Opens end a with a full receive buffer and end b with one of bBuffer bytes; a smaller one loses bytes. */
	private void open(final int bBuffer) throws Exception
	{
		a = new JSSCSerialComBus("A", CDLProtocol.UNDEFINED, new SerialPort(dir.resolve("a").toString()), 4096, 256, new File("."), 0);
		b = new JSSCSerialComBus("B", CDLProtocol.UNDEFINED, new SerialPort(dir.resolve("b").toString()), bBuffer, 256, new File("."), 0);
	}

	private void startEchoServer() throws Exception
	{
		final Thread server = new Thread(new ComBusDataTransferTestServer(b, BitRate.B38400));
		server.setDaemon(true);
		server.start();
	}

	@Test
	void echoClientCountsTheEchoAndReportsEachLostByte() throws Exception
	{
		open(4096);
		startEchoServer();
		ComBusDataTransferTestClient.start(a, BitRate.B38400, 3);
		assertTrue(printed.toString().contains("A: 3 rounds, 300 bytes sent, 300 came back, 0 of them different"), printed.toString());
		a.close();
		b.close();

		open(8);
		startEchoServer();
		printed.reset();
		ComBusDataTransferTestClient.start(a, BitRate.B38400, 1);
		final String text = printed.toString();
		assertTrue(text.contains("A round 1: ") && text.contains(" bytes did not come back"), text);
		assertFalse(text.contains(", 100 came back"), text);
	}

	@Test
	void chunkedClientSeesItsBlockBackWholeOrReportsTheLoss() throws Exception
	{
		open(4096);
		final ComBusDataTransferTestServer2 server = new ComBusDataTransferTestServer2(b, BitRate.B38400, 50, 1_000_000);
		server.start(200, 50);
		assertTrue(new ComBusDataTransferTestClient2(a, BitRate.B38400, 50, 1_000_000).transfer(200));
		assertTrue(server.stop());
		assertTrue(printed.toString().contains("A: transfer OK, 200 of 200 bytes came back, 0 different"), printed.toString());
		a.close();
		b.close();

		open(16);
		final ComBusDataTransferTestServer2 lossy = new ComBusDataTransferTestServer2(b, BitRate.B38400, 50, 1_000_000);
		lossy.start(200, 50);
		assertFalse(new ComBusDataTransferTestClient2(a, BitRate.B38400, 50, 1_000_000).transfer(200));
		while (!lossy.stop())
		{
		}
		final String text = printed.toString();
		assertTrue(text.contains("Not enough data received before timeout"), text);
		assertTrue(text.contains("A: transfer FAILED, 0 of 200 bytes came back"), text);
	}

	@Test
	void oneWayTransferChecksWhatArrives() throws Exception
	{
		open(4096);
		final ComBusDataTransferTest3 transfer = new ComBusDataTransferTest3(a, b, BitRate.B19200);
		transfer.start(500, 64, true);
		assertTrue(transfer.isDone());
		assertTrue(printed.toString().contains("Transfer A -> B: OK, 500 of 500 bytes received, 0 different"), printed.toString());
		a.close();
		b.close();

		open(16);
		final ComBusDataTransferTest3 lossy = new ComBusDataTransferTest3(a, b, BitRate.B19200);
		lossy.start(500, 64, false);
		for (int i = 0; i < 100 && !lossy.isDone(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(printed.toString().contains("Transfer A -> B: FAILED, "), printed.toString());
	}
}
