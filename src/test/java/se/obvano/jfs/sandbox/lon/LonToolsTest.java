/*
 * Runs the Test3 and Test4 tools' main methods on daemon threads in this JVM and checks what they
 * print. Before all tests, the log and data paths are moved into a temporary folder and the
 * heartbeat is shortened. Standard output and error go into one shared buffer, PCServer is made to
 * run, and a module rack is attached as a remote hardware client. After all tests, these steps are
 * undone in reverse. await polls the shared buffer, so text printed by an earlier test also counts
 * as a match.
 */
package se.obvano.jfs.sandbox.lon;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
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
 * lon.Test3 and lon.Test4 as the README runs them: through PCServer, with the module rack's LON
 * module and its IFSF dispenser as the server's client.
 */
@Timeout(60)
class LonToolsTest
{
	@TempDir
	static Path dir;
	/**
	 * Collects everything both tools print and is never cleared.
	 */
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	/**
	 * The original streams are saved when the class loads so that stop() can restore them.
	 */
	private static final PrintStream STDOUT = System.out;
	private static final PrintStream STDERR = System.err;
	private static RemoteHardwareLayer remote;
	private static ModuleRack rack;

	/** A tool's main. */
	private interface Main
	{
		void run(String[] args) throws Exception;
	}

	@BeforeAll
	static void start() throws Exception
	{
		System.setProperty("fuelnet.logPath", dir.resolve("log").toString());
		System.setProperty("fuelnet.dataPath", dir.resolve("data").toString());
		System.setProperty("ifsflon.heartbeatMs", "200");
		// Autoflush pushes each println into OUT right away, so await sees lines as soon as they
		// are printed.
		final PrintStream capture = new PrintStream(OUT, true);
		System.setOut(capture);
		System.setErr(capture);
		// Returns at once if another test class in the same JVM has already started PCServer.
		PCServerRunning.ensure();
		remote = new RemoteHardwareLayer("127.0.0.1", FNSHardwarePlatform.REMOTE_HW_PORT);
		rack = new ModuleRack("io", "lon");
		rack.attach(remote);
	}

	@AfterAll
	static void stop()
	{
		rack.close();
		remote.close();
		System.setOut(STDOUT);
		System.setErr(STDERR);
		System.clearProperty("fuelnet.logPath");
		System.clearProperty("fuelnet.dataPath");
		System.clearProperty("ifsflon.heartbeatMs");
		// Sets logging back to console-only at INFO for test classes that run later in the same
		// JVM.
		Logging.setupConsoleOnly(LogLevel.INFO);
	}

	@Test
	void test3ReadsThreeIdsOfTheDispenser() throws Exception
	{
		final Thread tool = run(Test3::main);
		try
		{
			// The expected text uses \n, so it matches only if the tool prints \n line ends.
			await("Read succeeded, this was the response\nID(01)==[02]\nID(14)==[02]\nID(FE)==[56 78]\n");
		}
		finally
		{
			// Interrupting ends the tool only if it reacts to interruption; because the thread is
			// a daemon, it cannot keep the JVM alive either way.
			tool.interrupt();
		}
	}

	@Test
	void test4BuildsTheIfsfFuelPointThatComesOnline() throws Exception
	{
		final Thread tool = run(Test4::main);
		try
		{
			await("FP10 'customerLabel' dispenser 10 IFSF LON node 1.1 disabled, nozzle 1: CustDiesel (LITER, SEK), state INOPERATIVE, ");
			await("IFSF node 1.1 online");
			// The state files must appear under the data path set in start(), in folders 1 and 2.
			assertTrue(Files.exists(dir.resolve("data/State/1/globalStates.ini")) && Files.exists(dir.resolve("data/State/2/globalStates.ini")));
		}
		finally
		{
			tool.interrupt();
		}
	}

	/**
	 * Runs main on a daemon thread. Any exception is printed into the captured stream, so it
	 * appears in await's failure message.
	 */
	private static Thread run(final Main main)
	{
		final Thread thread = new Thread(() ->
		{
			try
			{
				main.run(new String[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static void await(final String text) throws InterruptedException
	{
		// The 30 s deadline stays inside the 60 s class timeout, and on failure the whole buffer
		// is printed for diagnosis.
		final long end = System.currentTimeMillis() + 30_000;
		while (!OUT.toString().contains(text))
		{
			if (System.currentTimeMillis() > end)
			{
				fail("No \"" + text + "\" in:\n" + OUT);
			}
			Thread.sleep(50);
		}
	}
}
