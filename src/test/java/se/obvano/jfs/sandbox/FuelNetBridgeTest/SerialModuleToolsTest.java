/*
 * Runs several serial tools in this JVM on daemon threads, one after another in a single test,
 * against PCServer with a rack of three serial modules as its hardware client. System.out and
 * System.err are both sent to the buffer out, so the tools, the rack and logging all write into
 * it, and await polls it for a substring under a time limit. The test checks RS485Test, then
 * PriceDisplayDriverTool's private transfer loop reached through reflection, then PulseOnPumpAck
 * reacting to a pump ACK injected through the rack while it watches GPIO pin 1 over the remote
 * layer. The finally block stops the last tool and undoes every global setting the test changed.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.jfs.sandbox.cantools.PulseOnPumpAck;
import se.obvano.jfs.sandbox.ppdrivertest.PriceDisplayDriverTool;
import se.obvano.jfs.sandbox.remotehwserver.PCServerRunning;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.communication.remotehw.RemoteHardwareLayer;
import se.obvano.lib.file.cdl.CDLProtocol;
import stubs.ModuleRack;

/**
 * The serial module tools as the README runs them: through PCServer, with the module rack as its
 * client (serial modules in slots 1-3, lines wired 1 with 2, 3 with 4).
 */
class SerialModuleToolsTest
{
	/**
	 * One sink for all output during the test; toString returns everything written so far.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** A tool's main. */
	private interface Main
	{
		/**
		 * Lets both method references to a main and lambdas around other calls be handed to run.
		 */
		void run(String[] args) throws Exception;
	}

	@Test
	void rs485TestPriceDisplayDriverToolAndPulseOnPumpAck(@TempDir final Path dir) throws Exception
	{
		PCServerRunning.ensure();
		// Points the tools' log path property at the temp directory; cleared again in finally.
		System.setProperty("fuelnet.logPath", dir.toString());
		final PrintStream stdout = System.out;
		final PrintStream stderr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
		final RemoteHardwareLayer remote = new RemoteHardwareLayer("127.0.0.1", FNSHardwarePlatform.REMOTE_HW_PORT);
		final ModuleRack rack = new ModuleRack("rs485", "multirs", "rs485");
		// Holds whichever tool is running, so finally can stop it even after a failed assertion.
		Thread tool = null;
		try
		{
			rack.attach(remote);
			tool = run(RS485Test::main);
			// 15 s for the modules to come up, then 3 s for each later step.
			await("Modules say they are ready\n", 15_000);
			await("Module 2: port 4 got 27 bytes", 3_000);
			await("Hej, hej", 3_000);
			// Each GENERIC_SERIAL line must appear exactly 12 times once the tool is stopped;
			// split with limit -1 makes pieces minus one the count.
			stop(tool);
			assertEquals(12, out.toString().split("GENERIC_SERIAL\n", -1).length - 1, out::toString);

			// The tool's own set-up and transfer loop, ended by closing the receiving bus.
			final PriceDisplayDriverTool ppTool = new PriceDisplayDriverTool(dir.toFile());
			// Both buses are on module 3, ports 1 and 2, a wired pair, and get the same 9600 8N1
			// full-duplex settings so what one sends the other reads unchanged.
			final ComBus sender = ppTool.getComBuses().getComBus(3, 1, CDLProtocol.UNDEFINED);
			final ComBus receiver = ppTool.getComBuses().getComBus(3, 2, CDLProtocol.UNDEFINED);
			((SerialComBus) sender).setComSettings(BitRate.B9600, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
			((SerialComBus) receiver).setComSettings(BitRate.B9600, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
			// transferData is private, so it is looked up reflectively and made accessible before
			// being invoked on the tool thread.
			final Method transferData = PriceDisplayDriverTool.class.getDeclaredMethod("transferData", ComBus.class, ComBus.class);
			transferData.setAccessible(true);
			tool = run(args -> transferData.invoke(ppTool, sender, receiver));
			// Polls up to 200 times 50 ms (10 s) for a received byte whose first hex digit is 8 to
			// F, that is a value of 0x80 or more.
			for (int i = 0; i < 200 && !out.toString().matches("(?s).*received: [89A-F][0-9A-F]\n.*"); i++)
			{
				Thread.sleep(50);
			}
			// Closing the receiving bus is what ends the transfer loop; the thread must then be
			// gone within 3 s.
			receiver.close();
			tool.join(3000);
			assertFalse(tool.isAlive());
			assertTrue(out.toString().matches("(?s).*received: [89A-F][0-9A-F]\n.*"), out::toString);
			assertFalse(out.toString().contains("invalid token"), out::toString);
			assertFalse(out.toString().contains("No token available"), out::toString);

			// A bad pump ACK put on the line of module 2's first port (index 0).
			tool = run(args -> PulseOnPumpAck.main(new String[] {"2", "0"}));
			await("Scanning on module: 2, port: 0\n", 2_000);
			// A second for the tool to switch the module on; pin 1 must then read HIGH.
			Thread.sleep(1000);
			assertEquals(State.HIGH, remote.getGPIO().getPinState(1));
			// Injects FE 01 on module 2's first line, which the output then shows as data from
			// MOD_02.1 to FNS.
			rack.input("2 1 fe 01");
			await("MOD_02.1->FNS DATA FE 01\n", 3_000);
			assertTrue(out.toString().contains("!!!!!!!!!!!!!!!!!!!!!! BAD PUMP ACK !!!!!!!!!!!!!!!!!!!!!!!!\n"), out::toString);
			await("Module power off\n", 3_000);
			// After the tool reports power off, the same pin must read LOW.
			assertEquals(State.LOW, remote.getGPIO().getPinState(1));
		}
		finally
		{
			// stop ignores null, so this also works when the test failed before any tool was
			// started.
			stop(tool);
			rack.close();
			remote.close();
			System.setOut(stdout);
			System.setErr(stderr);
			System.clearProperty("fuelnet.logPath");
			// Puts every log level back to INFO for the tests that run after this one.
			Logging.setAllLogLevels(LogLevel.INFO);
		}
	}

	private static Thread run(final Main main)
	{
		// Exceptions are swallowed because stopping a tool by interrupt or by closing its bus can
		// end it by throwing; failures show up in the output checks instead.
		final Thread thread = new Thread(() ->
		{
			try
			{
				main.run(new String[0]);
			}
			catch (Exception e)
			{
				// Stopped by the test.
			}
		});
		// As a daemon, a tool that ignores its interrupt cannot keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static void stop(final Thread thread) throws InterruptedException
	{
		if (thread != null)
		{
			thread.interrupt();
			// Waits at most 2 s and does not check that the thread actually ended.
			thread.join(2000);
		}
	}

	private void await(final String text, final long ms) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + ms;
		// Plain substring search, not a regex; the failure message carries all output so far.
		while (!out.toString().contains(text))
		{
			if (System.currentTimeMillis() > end)
			{
				fail("No \"" + text + "\" in:\n" + out);
			}
			Thread.sleep(50);
		}
	}
}
