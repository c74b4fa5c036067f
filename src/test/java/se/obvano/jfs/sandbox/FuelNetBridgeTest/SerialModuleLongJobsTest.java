/*
 * Runs long serial-module programs in child JVMs against PCServer, with a module rack (RS485 in
 * slot 1, multi-RS in slot 2) attached as PCServer's hardware client. Two outputs are watched: the
 * child's merged output in the file out in the temp directory, which is also the child's working
 * directory, and whatever the rack prints, captured in rackOut because System.out points there.
 * start launches a job, await polls the child's output under a deadline, and two tests poll
 * rackOut themselves to add up the bytes a port received.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.jfs.sandbox.remotehwserver.PCServerRunning;
import se.obvano.lib.communication.remotehw.RemoteHardwareLayer;
import stubs.ModuleRack;

/**
 * The long serial module jobs as the README runs them, each in a JVM of its own against PCServer
 * with the module rack (RS485 module in slot 1, multi-RS in slot 2) as its client.
 */
class SerialModuleLongJobsTest
{
	private final PrintStream stdout = System.out;
	/**
	 * Fills with the rack's prints once startRack redirects System.out to it; read while the rack
	 * keeps writing.
	 */
	private final ByteArrayOutputStream rackOut = new ByteArrayOutputStream();
	private RemoteHardwareLayer remote;
	private ModuleRack rack;
	private Process job;
	@TempDir
	Path dir;

	@BeforeEach
	void startRack() throws Exception
	{
		PCServerRunning.ensure();
		Logging.setAllLogLevels(LogLevel.INFO);
		// The rack prints what arrives on its lines.
		System.setOut(new PrintStream(rackOut, true));
		remote = new RemoteHardwareLayer("127.0.0.1", FNSHardwarePlatform.REMOTE_HW_PORT);
		rack = new ModuleRack("rs485", "multirs");
		rack.attach(remote);
	}

	@AfterEach
	void stopRack() throws Exception
	{
		// Waiting for the killed child before closing the rack keeps the rack alive for as long as
		// the job can use it.
		job.destroyForcibly().waitFor();
		rack.close();
		remote.close();
		System.setOut(stdout);
	}

	@Test
	void serialTestReadsAllTokensInOrderOnBothReceivers() throws Exception
	{
		// Main class names in this file are relative to se.obvano.jfs.sandbox, so they carry their
		// subpackage.
		start("FuelNetBridgeTest.SerialTest");
		// Waits up to 300 s for two read threads to report their exit, with any token count.
		final String out = await("(?s)(Read thread exited with \\d+ tokens read\n.*){2}", 300);
		// With limit -1, split keeps trailing empty pieces, so pieces minus one counts
		// occurrences: two receivers each reading 100000 tokens give three pieces.
		assertEquals(2, out.split("Read thread exited with 100000 tokens read\n", -1).length - 1, out);
		assertFalse(out.contains("Invalid token"), out);
	}

	@Test
	void sendRandomDataBytesArriveInOrderOnThePairedPort() throws Exception
	{
		start("cantools.SendRandomData", "1", "3");
		final StringBuilder sent = new StringBuilder();
		// Expected text: every byte value 0 to 255 in order, each as a space and two hex digits,
		// the same shape as the concatenated group(1) captures.
		for (int i = 0; i < 256; i++)
		{
			sent.append(String.format(" %02X", i));
		}
		final Pattern got = Pattern.compile("Module 1: port 4 got \\d+ bytes:(( [0-9A-F]{2})+) ");
		String arrived = "";
		// The rack prints a port's bytes 200 ms after they arrive, so go on reading for 2 s after the tool has ended.
		for (int i = 0, afterEnd = 0; i < 600 && !arrived.equals(sent.toString()) && afterEnd < 10; i++)
		{
			afterEnd += job.isAlive() ? 0 : 1;
			Thread.sleep(200);
			// Rebuilt from the whole of rackOut on each pass, joining every chunk the rack printed
			// for that port in order, so bytes split across several prints still line up.
			final StringBuilder hex = new StringBuilder();
			for (final Matcher m = got.matcher(rackOut.toString()); m.find(); )
			{
				hex.append(m.group(1));
			}
			arrived = hex.toString();
		}
		assertEquals(sent.toString(), arrived, () -> output() + rackOut);
	}

	@Test
	void test1FindsTheMultiRsModuleAndSendsFromPort1ToPort2() throws Exception
	{
		start("remotehwserver.Test1");
		await("Module type: .*\nModule version: .*\nNumber of serial ports=4\n", 40);
		final Pattern got = Pattern.compile("Module 2: port 2 got (\\d+) bytes: ");
		int bytes = 0;
		// Sums the counts of every print for module 2 port 2, polling up to 50 times 200 ms (10 s)
		// until at least 270 bytes have arrived.
		for (int i = 0; i < 50 && bytes < 270; i++)
		{
			Thread.sleep(200);
			bytes = 0;
			for (final Matcher m = got.matcher(rackOut.toString()); m.find(); )
			{
				bytes += Integer.parseInt(m.group(1));
			}
		}
		// The text and the bytes 0..254, the first 32 of them shown.
		assertEquals(15 + 255, bytes, rackOut::toString);
		// The port's first print must begin with these four hex bytes and end with the quoted
		// text.
		assertTrue(rackOut.toString().matches("(?s).*Module 2: port 2 got \\d+ bytes: 48 65 6A 20 [^\n]*\"Hej pa dej du!!\\.*\"\n.*"), rackOut::toString);
	}

	private void start(final String main, final String... args) throws java.io.IOException
	{
		final String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "se.obvano.jfs.sandbox." + main;
		System.arraycopy(args, 0, command, 4, args.length);
		// Running in the temp directory keeps any files the child writes out of the project tree.
		job = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
	}

	private String output()
	{
		try
		{
			return Files.readString(dir.resolve("out"));
		}
		catch (java.io.IOException e)
		{
			return e.toString();
		}
	}

	private String await(final String regex, final int seconds) throws InterruptedException
	{
		final Pattern pattern = Pattern.compile(regex);
		// The deadline is computed in long; seconds * 1000L stays exact for any int seconds.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !pattern.matcher(output()).find(); )
		{
			// Fails as soon as the child has exited or the deadline has passed with no match, and
			// shows both the child's output and the rack's prints.
			assertTrue(job.isAlive() && System.currentTimeMillis() < end, () -> "No " + regex + " in:\n" + output() + "\nRack:\n" + rackOut);
			Thread.sleep(200);
		}
		return output();
	}
}
