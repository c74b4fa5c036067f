/*
 * Runs the main methods of the module tools on daemon threads against a rack reached through a
 * socat pty pair or through PCServer, and checks what they print. capture skips each test unless
 * /usr/bin/socat is executable and redirects stdout and stderr into buffers; restore puts the
 * streams back, clears the bridge port property and sets all log levels to INFO. await polls a
 * buffer every 50 ms until a text shows up, or fails with both buffers in the message; stop
 * interrupts a tool thread and waits up to 2 s for it to end. The last test runs CanDump on a
 * CANBus subclass that delivers frames inside the process.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.jfs.sandbox.candump.CanDump;
import se.obvano.jfs.sandbox.remotehwserver.PCServerRunning;
import se.obvano.lib.communication.remotehw.RemoteHardwareLayer;
import stubs.ModuleRack;

/**
 * The module tools as the README runs them: on the FuelNet bridge with the module rack at the far
 * end of a pty pair, or through PCServer with the rack as its client (and a bridge line tapping
 * that bus for CanDump).
 */
class ModuleToolsTest
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * The original streams are saved when the instance is made, before capture replaces them.
	 */
	private final PrintStream stdout = System.out;
	private final PrintStream stderr = System.err;

	/** A tool's main. */
	private interface Main
	{
		/**
		 * Lets each tool's static main be passed as a method reference even though it throws
		 * checked exceptions.
		 */
		void run(String[] args) throws Exception;
	}

	@BeforeEach
	void capture()
	{
		assumeTrue(new File("/usr/bin/socat").canExecute(), "socat is needed");
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@AfterEach
	void restore()
	{
		System.setOut(stdout);
		System.setErr(stderr);
		System.clearProperty("fuelnet.bridge.port");
		Logging.setAllLogLevels(LogLevel.INFO);
	}

	@Test
	void initModulesTestAddressesModuleOneAndDrivesItsOutputs(@TempDir final Path dir) throws Exception
	{
		final Process socat = socat(dir.resolve("bridge"), dir.resolve("rack"));
		final ModuleRack rack = new ModuleRack("io");
		Thread tool = null;
		try
		{
			rack.bridge(dir.resolve("rack").toString(), true);
			// Names the near pty end as the bridge port the tool opens.
			System.setProperty("fuelnet.bridge.port", dir.resolve("bridge").toString());
			tool = run(InitModulesTest::main);
			await(out, "Module 1: outputs 00000001", 10_000);
			// Checks the slot report and the settings sent, which were printed before the awaited
			// output line.
			assertTrue(out.toString().contains("Slot 1 (I/O): module 1\nModule 1: FNS->MOD_01.1 PCMD I/O settings: outputs 11111111, inputs 11111111, filter 200 ms\n"), out::toString);
		}
		finally
		{
			stop(tool);
			rack.close();
			socat.destroy();
		}
	}

	@Test
	void ioModuleTestPrintsTheInputsTheModuleReports(@TempDir final Path dir) throws Exception
	{
		final Process socat = socat(dir.resolve("bridge"), dir.resolve("rack"));
		final ModuleRack rack = new ModuleRack("io");
		Thread tool = null;
		try
		{
			rack.bridge(dir.resolve("rack").toString(), true);
			System.setProperty("fuelnet.bridge.port", dir.resolve("bridge").toString());
			tool = run(IOModuleTest::main);
			// The answer to the settings, then output 1 looped back to input 2.
			await(out, "Received 02 with id=32\n", 10_000);
			// Input state 00 must also have been reported, besides the 02 awaited above.
			assertTrue(out.toString().contains("Received 00 with id=32\n"), out::toString);
		}
		finally
		{
			stop(tool);
			rack.close();
			socat.destroy();
		}
	}

	@Test
	void ioModuleTestsRunThroughPCServerWhileCanDumpPrintsTheBus(@TempDir final Path dir) throws Exception
	{
		PCServerRunning.ensure();
		// Links one pty end as com24 in the working directory and the other in the temporary
		// directory as the rack's tap.
		final Process socat = socat(Paths.get("com24"), dir.resolve("tap"));
		final RemoteHardwareLayer remote = new RemoteHardwareLayer("127.0.0.1", FNSHardwarePlatform.REMOTE_HW_PORT);
		final ModuleRack rack = new ModuleRack("io", "io", "io");
		Thread dump = null;
		Thread tool = null;
		try
		{
			rack.attach(remote);
			rack.bridge(dir.resolve("tap").toString(), false);
			dump = run(CanDump::main);

			tool = run(IOModuleTest2::main);
			await(out, "1 - I/O (2.1)\n2 - I/O (2.1)\n3 - I/O (2.1)\n", 15_000);
			// Each tool is stopped before the next one starts on the same remote bus.
			stop(tool);

			tool = run(IOModuleTest3::main);
			await(out, "Modules say they are ready", 15_000);
			await(out, "Module 3: outputs 10000000", 5_000);
			// Gives the tool 300 ms more before it is stopped and stderr is searched.
			Thread.sleep(300);
			stop(tool);
			assertFalse(err.toString().contains("never confirmed"), err::toString);
			// Matches a CanDump line: six digits, a time with milliseconds, an arrow and the
			// message text; (?s) lets .* span the other lines.
			assertTrue(out.toString().matches("(?s).*\\d{6} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}-> MOD_03->FNS   MCMD module type 1, firmware 2\\.1\n.*"), out::toString);
			assertTrue(out.toString().contains("-> FNS->MOD_03.1 DATA 80\n"), out::toString);
			assertTrue(out.toString().contains("-> MOD_03.1->FNS DATA 01\n"), out::toString);
		}
		finally
		{
			stop(tool);
			stop(dump);
			rack.close();
			remote.close();
			socat.destroy();
		}
	}

	@Test
	void canDumpStartsAgainAfterItsWorkerHasStopped() throws Exception
	{
		// A bus with 10 frames of buffer whose transmit hands each frame straight to deliver, so
		// frames pass between transceivers without hardware.
		final CANBus bus = new CANBus(10)
		{
			@Override
			protected void connect()
			{
			}

			@Override
			protected void transmit(final CANTransceiver from, final CanMessage msg)
			{
				deliver(from, msg);
			}
		};
		final BlockingQueue<ModuleMsg> dumped = new LinkedBlockingQueue<>();
		// handleMsg puts every dumped message on a queue, so the test can wait for it with a
		// timeout.
		final CanDump dump = new CanDump(bus)
		{
			@Override
			public void handleMsg(final ModuleMsg msg)
			{
				dumped.add(msg);
			}
		};
		final CANTransceiver fns = bus.openFNSTransceiver();
		dump.start();
		fns.send(new CanMessage(new CanId(0x464), new byte[] {1, 2, 3}));
		assertNotNull(dumped.poll(5, TimeUnit.SECONDS));
		dump.stop();
		// The worker leaves after its current receive (1 s).
		Thread.sleep(1500);
		// A second start after stop must get a worker that receives again.
		dump.start();
		fns.send(new CanMessage(new CanId(0x464), new byte[] {4}));
		assertNotNull(dumped.poll(5, TimeUnit.SECONDS));
		dump.stop();
	}

	private static Process socat(final Path near, final Path far) throws Exception
	{
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far).start();
		// Waits up to 100 times 20 ms until both links exist.
		for (int i = 0; i < 100 && !(Files.exists(near) && Files.exists(far)); i++)
		{
			Thread.sleep(20);
		}
		return socat;
	}

	private static Thread run(final Main main)
	{
		final Thread thread = new Thread(() ->
		{
			try
			{
				main.run(new String[0]);
			}
			catch (InterruptedException e)
			{
				// Stopped by the test.
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		// As a daemon thread, a tool that ignores the interrupt does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static void stop(final Thread thread) throws InterruptedException
	{
		if (thread != null)
		{
			thread.interrupt();
			thread.join(2000);
		}
	}

	private void await(final ByteArrayOutputStream stream, final String text, final long ms) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + ms;
		while (!stream.toString().contains(text))
		{
			if (System.currentTimeMillis() > end)
			{
				// The message always shows both out and err, whichever buffer was being searched.
				fail("No \"" + text + "\" in:\n" + out + "\n" + err);
			}
			Thread.sleep(50);
		}
	}
}
