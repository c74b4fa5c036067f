/*
 * Runs three RS485 transfer programs, each in its own JVM, against PCServer while a module rack
 * with two RS485 modules acts as PCServer's hardware client through a RemoteHardwareLayer.
 * startRack prepares the server, logging, a silenced System.out and the rack before each test, and
 * stopRack kills any child before closing the rack and the connection. start launches a job with
 * its merged output written to the file out in the temp directory. output rereads that file, and
 * await polls it until a regex matches, failing if the job ends first.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.jfs.sandbox.remotehwserver.PCServerRunning;
import se.obvano.lib.communication.remotehw.RemoteHardwareLayer;
import stubs.ModuleRack;

/**
 * The RS485 transfer jobs as the README runs them: each in a JVM of its own against PCServer with the module rack
 * (two RS485 modules) as its client. Module 2 ports 1 and 2 are wired together and transfer; module 1 ports 1 and 3
 * are not, so everything sent there is lost.
 */
@Timeout(60)
class Rs485TransferJobsTest
{
	/**
	 * Kept so stopRack can put System.out back after startRack replaces it with a discarding
	 * stream.
	 */
	private final PrintStream stdout = System.out;
	private RemoteHardwareLayer remote;
	private ModuleRack rack;
	/**
	 * Set only by start, so it stays null when a test fails before starting a job; stopRack checks
	 * for that.
	 */
	private Process job;
	@TempDir
	Path dir;

	@BeforeEach
	void startRack() throws Exception
	{
		PCServerRunning.ensure();
		// The server logs every CAN frame.
		Logging.setAllLogLevels(LogLevel.INFO);
		// The rack prints what its lines carry.
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		// The rack reaches the server on loopback at the platform's remote-hardware port.
		remote = new RemoteHardwareLayer("127.0.0.1", FNSHardwarePlatform.REMOTE_HW_PORT);
		rack = new ModuleRack("rs485", "rs485");
		rack.attach(remote);
	}

	@AfterEach
	void stopRack() throws Exception
	{
		if (job != null)
		{
			// Waiting after the forced kill makes the child be gone before the rack it was using
			// is closed.
			job.destroyForcibly().waitFor();
		}
		// Closed in the reverse of startRack's order: the rack first, then the remote layer it was
		// attached to.
		rack.close();
		remote.close();
		System.setOut(stdout);
	}

	@Test
	void rs485TransferTestReportsEachPairAndThenDone() throws Exception
	{
		// The eight numbers read as two module/port pairs each: 2 1 with 2 2 is the wired pair,
		// and 1 1 with 1 3 is the unwired one.
		start("Rs485TransferTest", "2", "1", "2", "2", "1", "1", "1", "3");
		// Blocks until the job exits by itself, bounded only by the class-level 60 s timeout.
		assertEquals(0, job.waitFor());
		final String out = output();
		assertTrue(out.contains("MOD01-1 round 10: 100 of 100 bytes did not come back\n"), out);
		// (?s) lets .* cross line ends, so the summary only has to appear somewhere before a Done!
		// line; 10 rounds of 100 bytes give the 1000.
		assertTrue(out.matches("(?s).*MOD02-1: 10 rounds, 1000 bytes sent, 1000 came back, 0 of them different\n.*Done!\n.*"), out);
		assertTrue(out.matches("(?s).*MOD01-1: 10 rounds, 1000 bytes sent, 0 came back, 0 of them different\n.*Done!\n.*"), out);
	}

	@Test
	void rs485TransferTest2SendsInChunksWithTheExtraDelayInMilliseconds() throws Exception
	{
		// 200 bytes in 8-byte chunks give the 25 chunks counted below, and the trailing 20 is the
		// delay between them.
		start("Rs485TransferTest2", "38400", "200", "8", "2", "1", "2", "2", "1", "1", "1", "3", "20");
		// await returns the matcher, so group(1), the reported milliseconds, can be checked.
		final Matcher ok = await("MOD02-1: transfer OK, 200 of 200 bytes came back, 0 different, (\\d+) ms\n");
		// 25 chunks each way, at least 20 ms apart.
		assertTrue(Integer.parseInt(ok.group(1)) >= 1_000, ok.group());
		await("MOD01-1: transfer FAILED, 0 of 200 bytes came back, 0 different, \\d+ ms\n");
		assertTrue(output().contains("Not enough data received before timeout, missing 200 bytes"), this::output);
	}

	@Test
	void rs485TransferTest3RepeatsTransfersOnBothPairs() throws Exception
	{
		start("Rs485TransferTest3", "2", "1", "2", "2", "1", "1", "1", "3");
		await("(?s)(Transfer MOD02-1 -> MOD02-2: OK, 500 of 500 bytes received, 0 different, \\d+ ms\n.*){2}");
		await("Transfer MOD01-1 -> MOD01-3: FAILED, 0 of 500 bytes received, 0 different, \\d+ ms\n");
	}

	private void start(final String main, final String... args) throws IOException
	{
		// Four slots ahead of the job's arguments: the java binary, -cp, the class path and the
		// main class.
		final String[] command = new String[args.length + 4];
		// The child uses this JVM's java and class path, so it loads the same compiled job classes
		// the test sees.
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "se.obvano.jfs.sandbox.FuelNetBridgeTest." + main;
		System.arraycopy(args, 0, command, 4, args.length);
		// Writing to a file instead of a pipe means nothing has to drain the child's output while
		// the test waits on it.
		job = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
	}

	private String output()
	{
		try
		{
			return Files.readString(dir.resolve("out"));
		}
		catch (IOException e)
		{
			// A read failure yields text instead of an exception, so callers can still match
			// against it or use it as a message.
			return e.toString();
		}
	}

	private Matcher await(final String regex) throws InterruptedException
	{
		final Pattern pattern = Pattern.compile(regex);
		while (true)
		{
			// The whole file is reread on each pass, so find sees everything written so far.
			final Matcher matcher = pattern.matcher(output());
			if (matcher.find())
			{
				return matcher;
			}
			// Checked only after a failed match, so a job that printed the line and then exited
			// still passes; a running job is polled every 100 ms until the class timeout.
			assertTrue(job.isAlive(), this::output);
			Thread.sleep(100);
		}
	}
}
