/*
 * Keeps two serial transfer tests running in parallel without end, using ComBusDataTransferTest3
 * objects that each take a sender and a receiver bus. main reads eight integers, the module and
 * port of source and destination for two pairs, and resolves the buses as SerialComBus. It then
 * calls runContinuousTest with 500 bytes, 64-byte chunks and 19200 bps. That loop runs on main's
 * own thread and polls each test's isDone every 50 ms. It builds and starts a new test object for
 * a pair only once its previous one reports done.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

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

public final class Rs485TransferTest3
	{

	/**
	 * A fresh test object is built for every run and returned already started, so the caller can
	 * poll isDone on it.
	 */
	private static ComBusDataTransferTest3 runTest(@NotNull final SerialComBus senderComBus,
												   @NotNull final SerialComBus receiverComBus,
												   final int dataSize,
												   final int chunkSize,
												   @NotNull final BitRate bitRate) throws IOException, InterruptedException
		{
		ComBusDataTransferTest3 transferTest = new ComBusDataTransferTest3(senderComBus, receiverComBus, bitRate);
		transferTest.start(dataSize, chunkSize, false);
		return transferTest;
		}

	/**
	 * Never returns normally. An IOException or InterruptedException from starting a test is not
	 * caught here and ends the whole loop, stopping both pairs.
	 */
	public static void runContinuousTest(@NotNull final SerialComBus clientComBus1,
										 @NotNull final SerialComBus serverComBus1,
										 @NotNull final SerialComBus clientComBus2,
										 @NotNull final SerialComBus serverComBus2,
										 final int dataSize,
										 final int chunkSize,
										 @NotNull final BitRate bitRate) throws IOException, InterruptedException
		{
		ComBusDataTransferTest3 test1 = null;
		ComBusDataTransferTest3 test2 = null;
		while (true)
			{
			// Start a new transfer on each pair whenever its previous one has finished
			if ((test1 == null) || (test1.isDone()))
				{
				test1 = runTest(clientComBus1, serverComBus1, dataSize, chunkSize, bitRate);
				}
			if ((test2 == null) || (test2.isDone()))
				{
				test2 = runTest(clientComBus2, serverComBus2, dataSize, chunkSize, bitRate);
				}
			try
				{
				// The 50 ms poll bounds how long a finished pair waits before its next run is
				// started.
				Thread.sleep(50);
				}
			catch (InterruptedException e)
				{
				// Restores the interrupt status rather than leaving the loop.
				Thread.currentThread().interrupt();
				}
			}
		}

	public static void main(final String[] args) throws IOException, InterruptedException, ComBusNotAvailableException
		{
		Logging.setAllLogLevels(LogLevel.INFO);

		FnsGpioMapping mapping = FnsGpioMapping.STRAIGHT_MAP();
		FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform(mapping);
		CANBus canBus = hwPlatform.getCanBus();
		System.setProperty("CAN_BUS_WATCHDOG", "false");
		Modules modules = new Modules(hwPlatform, canBus, new File("."), 10);
		System.out.println("Waiting for modules");
		if (!modules.waitForModules(20000))
			{
			System.out.println("Failed to initialize modules!");
			System.exit(ExitCode.BAD_HARDWARE.getCode());
			}

		System.out.println("Modules say they are ready");
		Toolkit.getDefaultToolkit().beep();
		final ComBuses comBuses = modules.getComBuses();

		// Needs at least eight numeric arguments, or parsing throws before any bus is looked up.
		final int sourceModule1 = Integer.parseInt(args[0]);
		final int sourcePort1 = Integer.parseInt(args[1]);
		final int destModule1 = Integer.parseInt(args[2]);
		final int destPort1 = Integer.parseInt(args[3]);
		final int sourceModule2 = Integer.parseInt(args[4]);
		final int sourcePort2 = Integer.parseInt(args[5]);
		final int destModule2 = Integer.parseInt(args[6]);
		final int destPort2 = Integer.parseInt(args[7]);

		// Casting a null result is allowed, so the null check below still works; a non-serial bus
		// throws ClassCastException at the cast.
		SerialComBus source1 = (SerialComBus) comBuses.getComBus(sourceModule1, sourcePort1, CDLProtocol.UNDEFINED);
		if (source1 == null)
			{
			System.err.println("Can't open port " + sourcePort1 + " on module " + sourceModule1);
			System.exit(1);
			}
		SerialComBus destination1 = (SerialComBus) comBuses.getComBus(destModule1, destPort1, CDLProtocol.UNDEFINED);
		if (destination1 == null)
			{
			System.err.println("Can't open port " + destPort1 + " on module " + destModule1);
			System.exit(1);
			}
		SerialComBus source2 = (SerialComBus) comBuses.getComBus(sourceModule2, sourcePort2, CDLProtocol.UNDEFINED);
		if (source2 == null)
			{
			System.err.println("Can't open port " + sourcePort2 + " on module " + sourceModule2);
			System.exit(1);
			}
		SerialComBus destination2 = (SerialComBus) comBuses.getComBus(destModule2, destPort2, CDLProtocol.UNDEFINED);
		if (destination2 == null)
			{
			System.err.println("Can't open port " + destPort2 + " on module " + destModule2);
			System.exit(1);
			}

		// Size, chunk size and rate are fixed here; the command line only chooses the ports.
		runContinuousTest(source1, destination1, source2, destination2, 500, 64, BitRate.B19200);
		System.out.println("Done!");
		}
	}
