/*
 * Runs Test1 and Test2 as child JVMs on their fixed TCP port 12345. For Test1, socat makes a
 * linked pair of pseudo-terminals in the temporary folder. Test1 gets one end, and the test opens
 * the other end as a serial bus beside a TCP client, then checks that bytes pass both ways. For
 * Test2, the test is the TCP server: it checks the command Test2 sends, answers with bytes, and
 * reads Test2's printed lines on a background thread. After each test, the program is stopped
 * before socat.
 */
package se.obvano.jfs.sandbox.trash;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jssc.SerialPort;

import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.communication.combus.JSSCSerialComBus;
import se.obvano.lib.communication.combus.TCPIPClientComBus;
import se.obvano.lib.communication.combus.TCPIPSingleConnectionComBusServer;
import se.obvano.lib.communication.combus.TCPPerformance;
import se.obvano.lib.file.cdl.CDLProtocol;

/**
 * Runs trash.Test1 and trash.Test2 as programs, on their fixed TCP port 12345.
 */
class TcpBridgeJobsTest
{
	/**
	 * A new folder for each test. It is also the folder argument given to every bus.
	 */
	@TempDir
	Path dir;

	/**
	 * Both processes stay null when a test ends or is skipped before starting them, hence the null
	 * checks in stop().
	 */
	private Process socat;
	private Process program;

	@AfterEach
	void stop() throws InterruptedException
	{
		// The program is stopped first, so Test1 releases its pty before socat ends.
		for (final Process process : new Process[] {program, socat})
		{
			if (process != null)
			{
				// socat removes its pty links as it ends: before the temporary folder is deleted
				process.destroy();
				// If a process has not ended after 5 s, cleanup goes on without it.
				process.waitFor(5, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Builds "java -cp <classpath>" followed by the arguments. Options such as -D must come before
	 * the class name. The error stream is merged into the output.
	 */
	private Process start(final String... args) throws IOException
	{
		final String[] command = new String[args.length + 3];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, command, 3, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/**
	 * Reads until length bytes arrive or 5 s pass, with each read waiting up to 200 ms. A negative
	 * result adds 0, and fewer bytes than length fail the assertion.
	 */
	private static byte[] readFully(final ComBus bus, final int length) throws Exception
	{
		final byte[] data = new byte[length];
		int pos = 0;
		final long end = System.currentTimeMillis() + 5000;
		while (pos < length && System.currentTimeMillis() < end)
		{
			pos += Math.max(0, bus.read(data, pos, length - pos, 200));
		}
		assertEquals(length, pos, "bytes received");
		return data;
	}

	@Test
	void test1BridgesSerialPortAndTcpPort() throws Exception
	{
		boolean haveSocat;
		try
		{
			// An exit code of 0 means socat is present. An IOException means it could not be
			// started at all.
			haveSocat = new ProcessBuilder("socat", "-V").start().waitFor() == 0;
		}
		catch (IOException e)
		{
			haveSocat = false;
		}
		assumeTrue(haveSocat, "socat is needed for the pty pair");
		final Path near = dir.resolve("near");
		final Path far = dir.resolve("far");
		// raw and echo=0 pass bytes through unchanged and without echo. link= creates the near and
		// far paths as links to the two ptys.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far).start();
		// Waits up to 50 × 100 ms = 5 s for both links to appear.
		for (int i = 0; i < 50 && !(Files.exists(near) && Files.exists(far)); i++)
		{
			Thread.sleep(100);
		}
		program = start(Test1.class.getName(), near.toString());

		TCPIPClientComBus client = null;
		// Retries up to 100 times, 100 ms apart, while Test1 starts listening.
		for (int i = 0; i < 100 && client == null; i++)
		{
			try
			{
				client = new TCPIPClientComBus("client", CDLProtocol.UNDEFINED, "127.0.0.1", 12345,
						TCPPerformance.MAX_THROUGHPUT, 1, dir.toFile(), 0);
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		assertNotNull(client, "Test1 listens on 12345");
		try (ComBus tcp = client;
			 JSSCSerialComBus serial = new JSSCSerialComBus("far", CDLProtocol.UNDEFINED, new SerialPort(far.toString()),
					 1024, 1024, dir.toFile(), 0))
		{
			// "to port" is 7 bytes and "to tcp" is 6, matching the lengths read.
			tcp.write("to port".getBytes());
			assertEquals("to port", new String(readFully(serial, 7)));
			serial.write("to tcp".getBytes());
			assertEquals("to tcp", new String(readFully(tcp, 6)));
		}
	}

	@Test
	void test2SendsItsCommandAndPrintsOnlyTheBytesRead() throws Exception
	{
		// The server is listening on 12345 before the child starts, so Test2 finds it.
		try (TCPIPSingleConnectionComBusServer server = new TCPIPSingleConnectionComBusServer("server", 12345,
				ComBusType.GENERIC_SERIAL, CDLProtocol.UNDEFINED, 1, dir.toFile(), 0))
		{
			// Because the -D option comes before the class name, it becomes a system property of
			// the child JVM.
			program = start("-Dtrash.Test2.host=127.0.0.1", Test2.class.getName());
			final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
			// Drains the child's output into the queue. The thread is a daemon, and an
			// IOException, such as when the stream closes, simply ends it.
			final Thread reader = new Thread(() -> {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream())))
				{
					for (String line; (line = out.readLine()) != null; )
					{
						lines.add(line);
					}
				}
				catch (IOException ignored)
				{
				}
			});
			reader.setDaemon(true);
			reader.start();

			// The first 6 bytes Test2 sends must equal this command exactly.
			assertArrayEquals(new byte[] {(byte) 0xF1, 0, 0, 0, 0, 0x0E}, readFully(server, 6));
			server.write(new byte[] {1, 2, 3});
			// Three bytes come back as one line of two upper-case hex digits per byte.
			assertEquals("010203", lines.poll(5, TimeUnit.SECONDS));
			// The pause lets the next byte arrive in a read of its own. The line must then be "AB"
			// alone, without the bytes read before.
			Thread.sleep(100);
			server.write(new byte[] {(byte) 0xAB});
			assertEquals("AB", lines.poll(5, TimeUnit.SECONDS));
		}
	}
}
