/*
 * Runs two serial data-transfer tests at the same time, each between a source and a destination
 * port given on the command line. The eight integer arguments are module and port of the source
 * and destination for test one, then the same for test two. main brings up the hardware platform
 * and modules, then starts one thread per pair. Each thread calls runTest, which looks up both
 * buses, starts a daemon ComBusDataTransferTestServer on the destination and then runs
 * ComBusDataTransferTestClient on the source at 38400 bps.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusNotAvailableException;
import se.obvano.lib.communication.combus.ComBuses;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.system.ExitCode;

public final class Rs485TransferTest
	{

	/**
	 * If either lookup returns null, the whole process exits with status 1, which also ends the
	 * other test running in parallel. Both buses are cast to SerialComBus, so a non-serial bus
	 * throws ClassCastException.
	 */
	private static void runTest(final int sourceModule,
								final int sourcePort,
								final int destModule,
								final int destPort,
								@NotNull final ComBuses comBuses) throws IOException, InterruptedException, ComBusNotAvailableException, TimeoutException
		{
		ComBus source = comBuses.getComBus(sourceModule, sourcePort, CDLProtocol.UNDEFINED);
		if (source == null)
			{
			System.err.println("Can't open port " + sourcePort + " on module " + sourceModule);
			System.exit(1);
			}

		ComBus destination = comBuses.getComBus(destModule, destPort, CDLProtocol.UNDEFINED);
		if (destination == null)
			{
			System.err.println("Can't open port " + destPort + " on module " + destModule);
			System.exit(1);
			}

		// Server and client must agree on the rate, so the same B38400 value is handed to both.
		BitRate bitRate = BitRate.B38400;
		ComBusDataTransferTestServer receiverRunnable = new ComBusDataTransferTestServer((SerialComBus) destination, bitRate);
		Thread receiverThread = new Thread(receiverRunnable);
		// Daemon, so the receiver does not keep the JVM alive once main has joined the test
		// threads and returned.
		receiverThread.setDaemon(true);
		receiverThread.setName("TransferTestServer");
		receiverThread.start();

		// The client is started only after the receiver thread has been started on the destination
		// port.
		ComBusDataTransferTestClient.start((SerialComBus) source, bitRate, 10);
		}

	public static void main(final String[] args) throws IOException, InterruptedException
		{
		Logging.setAllLogLevels(LogLevel.INFO);

		FnsGpioMapping mapping = FnsGpioMapping.STRAIGHT_MAP();
		FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform(mapping);
		CANBus canBus = hwPlatform.getCanBus();
		System.setProperty("CAN_BUS_WATCHDOG", "false");
		Modules modules = new Modules(hwPlatform, canBus, new File("."), 10);
		System.out.println("Waiting for modules");
		// Without ready modules the process exits with the BAD_HARDWARE code before any argument
		// is parsed.
		if (!modules.waitForModules(20000))
			{
			System.out.println("Failed to initialize modules!");
			System.exit(ExitCode.BAD_HARDWARE.getCode());
			}
		System.out.println("Modules say they are ready");
		Toolkit.getDefaultToolkit().beep();
		final ComBuses comBuses = modules.getComBuses();

		// Needs at least eight numeric arguments. Fewer throws ArrayIndexOutOfBoundsException, and
		// a non-number throws NumberFormatException, both before any test thread starts.
		final int sourceModule1 = Integer.parseInt(args[0]);
		final int sourcePort1 = Integer.parseInt(args[1]);
		final int destModule1 = Integer.parseInt(args[2]);
		final int destPort1 = Integer.parseInt(args[3]);
		final int sourceModule2 = Integer.parseInt(args[4]);
		final int sourcePort2 = Integer.parseInt(args[5]);
		final int destModule2 = Integer.parseInt(args[6]);
		final int destPort2 = Integer.parseInt(args[7]);

		// Each test thread catches and prints the checked exceptions itself, so a failure in one
		// pair neither stops the other pair nor breaks main's join.
		Thread test1 = new Thread(new Runnable()
			{
			@Override
			public void run()
				{
				try
					{
					runTest(sourceModule1, sourcePort1, destModule1, destPort1, comBuses);
					}
				catch (IOException | ComBusNotAvailableException | InterruptedException | TimeoutException e)
					{
					e.printStackTrace();
					}
				}
			});
		Thread test2 = new Thread(new Runnable()
			{
			@Override
			public void run()
				{
				try
					{
					runTest(sourceModule2, sourcePort2, destModule2, destPort2, comBuses);
					}
				catch (IOException | ComBusNotAvailableException | InterruptedException | TimeoutException e)
					{
					e.printStackTrace();
					}
				}
			});
		// Both threads share the one ComBuses instance and differ only in the port numbers they
		// resolve.
		test1.start();
		test2.start();

		// Blocks until both transfers' clients have finished; only then does main print and
		// return.
		test1.join();
		test2.join();
		System.out.println("Done!");
		}

	}
