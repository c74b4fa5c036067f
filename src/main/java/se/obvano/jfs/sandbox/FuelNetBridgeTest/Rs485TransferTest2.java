/*
 * Runs two serial transfer tests in parallel, over and over, each sending dataSize bytes in
 * chunkSize pieces from a client bus to a server bus with a pacing delay between chunks. main
 * takes either no arguments, which selects built-in defaults, or eleven or twelve. These are the
 * bit rate in bps, data size, chunk size, four module/port pairs and an optional extra delay in
 * milliseconds. It resolves the four buses and hands them to runContinuousTest, which every 50 ms
 * restarts whichever of the two test threads has finished. Each thread runs runTest once: start a
 * ComBusDataTransferTestServer2, send with ComBusDataTransferTestClient2, then stop the server.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusNotAvailableException;
import se.obvano.lib.communication.combus.ComBuses;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.system.ExitCode;

public final class Rs485TransferTest2
	{

	/**
	 * The receiver is created and started before the sender transfers, so it is already running
	 * when the first chunk goes out. Both ends get the same chunk size, bit rate and inter-chunk
	 * delay. The result is the sender's transfer outcome only.
	 */
	private static boolean runTest(@NotNull final ComBus clientComBus,
								   @NotNull final ComBus serverComBus,
								   final int dataSize,
								   final int chunkSize,
								   @NotNull final BitRate bitRate,
								   final long interChunkDelayNs) throws IOException, InterruptedException
		{
		ComBusDataTransferTestServer2 receiver = new ComBusDataTransferTestServer2((SerialComBus) serverComBus, bitRate, chunkSize, interChunkDelayNs);
		receiver.start(dataSize, chunkSize);
		ComBusDataTransferTestClient2 sender = new ComBusDataTransferTestClient2((SerialComBus) clientComBus, bitRate, chunkSize, interChunkDelayNs);
		boolean result = sender.transfer(dataSize);
		// Keep asking the server to stop until it has
		while (!receiver.stop())
			{
			}
		// This pause after the server stops also delays the next restart of this pair, by at least
		// one second.
		Thread.sleep(1000);
		return result;
		}

	/**
	 * Never returns. Both pairs share the data size, chunk size, bit rate and derived delay, and
	 * each pair is restarted independently of the other.
	 */
	public static void runContinuousTest(@NotNull final ComBus clientComBus1,
										 @NotNull final ComBus serverComBus1,
										 @NotNull final ComBus clientComBus2,
										 @NotNull final ComBus serverComBus2,
										 final int dataSize,
										 final int chunkSize,
										 @NotNull final BitRate bitRate,
										 final long extraDelayNs)
		{
		// Time to send one chunk on the wire (10 bits per byte) plus the extra delay
		final long interChunkDelayNs = extraDelayNs + (chunkSize * 10L * 1000000000l / bitRate.getBPS());
		final int waitMs = (int) (interChunkDelayNs / 1000000);
		final int waitNs = (int) (interChunkDelayNs - (waitMs * 1000000));
		final Object printMutex = new Object()
			{
			};
		final long startTime = System.currentTimeMillis();
		Thread test1 = null;
		Thread test2 = null;
		while (true)
			{
			// A pair gets a new thread when it has never run or its last run has ended, found
			// within one 50 ms poll.
			if ((test1 == null) || (!test1.isAlive()))
				{
				test1 = new Thread(new Runnable()
					{
					@Override
					public void run()
						{
						// An exception is printed and ends this thread, and the next poll then
						// starts a fresh run, so a failing pair keeps being retried.
						try
							{
							runTest(clientComBus1, serverComBus1, dataSize, chunkSize, bitRate, interChunkDelayNs);
							synchronized (printMutex)
								{
								}
							}
						catch (IOException e)
							{
							e.printStackTrace();
							}
						catch (InterruptedException e)
							{
							e.printStackTrace();
							}
						}
					});
				test1.start();
				}
			if ((test2 == null) || (!test2.isAlive()))
				{
				test2 = new Thread(new Runnable()
					{
					@Override
					public void run()
						{
						try
							{
							runTest(clientComBus2, serverComBus2, dataSize, chunkSize, bitRate, interChunkDelayNs);
							synchronized (printMutex)
								{
								}
							}
						catch (IOException e)
							{
							e.printStackTrace();
							}
						catch (InterruptedException e)
							{
							e.printStackTrace();
							}
						}
					});
				test2.start();
				}
			try
				{
				Thread.sleep(50);
				}
			catch (InterruptedException e)
				{
				// Restores the interrupt status rather than leaving the loop, which has no exit of
				// its own.
				Thread.currentThread().interrupt();
				}
			}
		}

	public static final void main(final String[] args) throws IOException, InterruptedException, ComBusNotAvailableException
		{
		// Accepts 0, 11 or 12 arguments. Any other count prints usage and exits with
		// INVALID_ARGUMENT before the hardware is touched.
		if ((args.length != 0) && (args.length != 11)
			&& (args.length != 12))
			{
			System.out.println("use java -jar Rs485Test2 bps dataSize chunkSize module port module port module port module port <extra_delay_ms>");
			System.exit(ExitCode.INVALID_ARGUMENT.getCode());
			}

		Logging.setAllLogLevels(LogLevel.WARNING);

		// Uses the platform's no-argument constructor, not the STRAIGHT_MAP mapping used by the
		// other tests here.
		FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform();
		System.setProperty("CAN_BUS_WATCHDOG", "false");
		Modules modules = new Modules(hwPlatform, hwPlatform.getCanBus(), new File("."), 10);
		System.out.println("Waiting for modules");
		if (!modules.waitForModules(20000))
			{
			System.out.println("Failed to initialize modules!");
			System.exit(ExitCode.BAD_HARDWARE.getCode());
			}
		System.out.println("Modules say they are ready");
		final ComBuses comBuses = modules.getComBuses();

		final BitRate bitRate;
		final int dataSize;
		final int chunkSize;
		final int sourceModule1;
		final int sourcePort1;
		final int destModule1;
		final int destPort1;
		final int sourceModule2;
		final int sourcePort2;
		final int destModule2;
		final int destPort2;
		final long extraDelayNs;

		if ((args.length >= 11))
			{
			BitRate testBitRate = null;
			try
				{
				// The catch also covers a non-numeric rate, since NumberFormatException is an
				// IllegalArgumentException. Either way the valid rates are listed and the process
				// exits.
				testBitRate = BitRate.getFromBps(Integer.parseInt(args[0]));
				}
			catch (IllegalArgumentException e)
				{
				System.out.println(e.getMessage());
				System.out.print("Valid bit rates: ");
				for (BitRate br : BitRate.values())
					{
					System.out.print(br.getBPS() + " ");
					}
				System.out.println();
				System.exit(ExitCode.INVALID_ARGUMENT.getCode());
				}
			// testBitRate is non-null here, because the catch branch ends in System.exit.
			bitRate = testBitRate;
			dataSize = Integer.parseInt(args[1]);
			chunkSize = Integer.parseInt(args[2]);
			sourceModule1 = Integer.parseInt(args[3]);
			sourcePort1 = Integer.parseInt(args[4]);
			destModule1 = Integer.parseInt(args[5]);
			destPort1 = Integer.parseInt(args[6]);
			sourceModule2 = Integer.parseInt(args[7]);
			sourcePort2 = Integer.parseInt(args[8]);
			destModule2 = Integer.parseInt(args[9]);
			destPort2 = Integer.parseInt(args[10]);
			if (args.length > 11)
				{
				// The twelfth argument is in milliseconds, added to the per-chunk delay.
				extraDelayNs = Long.parseLong(args[11]) * 1_000_000L;
				}
			else
				{
				extraDelayNs = 0l;
				}
			}
		else
			{
			// Defaults: on module 1, port 1 sends to port 2 and port 3 to port 4, 2000 bytes in
			// 8-byte chunks at 9600 bps with 10 ms of extra delay.
			dataSize = 2000;
			chunkSize = 8;
			sourceModule1 = 1;
			sourcePort1 = 1;
			destModule1 = 1;
			destPort1 = 2;
			sourceModule2 = 1;
			sourcePort2 = 3;
			destModule2 = 1;
			destPort2 = 4;
			extraDelayNs = 10000000L;
			bitRate = BitRate.B9600;
			}

		// Each of the four lookups must succeed; a null result exits with status 1 before any
		// transfer starts.
		ComBus source1 = comBuses.getComBus(sourceModule1, sourcePort1, CDLProtocol.UNDEFINED);
		if (source1 == null)
			{
			System.err.println("Can't open port " + sourcePort1 + " on module " + sourceModule1);
			System.exit(1);
			}
		ComBus destination1 = comBuses.getComBus(destModule1, destPort1, CDLProtocol.UNDEFINED);
		if (destination1 == null)
			{
			System.err.println("Can't open port " + destPort1 + " on module " + destModule1);
			System.exit(1);
			}
		ComBus source2 = comBuses.getComBus(sourceModule2, sourcePort2, CDLProtocol.UNDEFINED);
		if (source2 == null)
			{
			System.err.println("Can't open port " + sourcePort2 + " on module " + sourceModule2);
			System.exit(1);
			}
		ComBus destination2 = comBuses.getComBus(destModule2, destPort2, CDLProtocol.UNDEFINED);
		if (destination2 == null)
			{
			System.err.println("Can't open port " + destPort2 + " on module " + destModule2);
			System.exit(1);
			}

		// runContinuousTest loops without end, so main blocks here for the rest of the process's
		// life.
		runContinuousTest(source1, destination1, source2, destination2, dataSize, chunkSize, bitRate, extraDelayNs);
		System.out.println("Done!");
		}
	}
