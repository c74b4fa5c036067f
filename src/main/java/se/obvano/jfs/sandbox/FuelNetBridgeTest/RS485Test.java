/*
 * Brings up the FNS hardware platform and its modules over the CAN bus, then exercises four serial
 * buses on module 2. Ports 1 and 3 are written to once a second, while a daemon thread prints
 * whatever arrives on port 4. Control runs from main through module discovery, bus lookup via
 * ComBuses, bus reservation, a fixed write loop and release. The reader thread and main share
 * nothing but the bus objects.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import jssc.SerialPortException;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fuelnet.modules.NoSuchModuleException;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.lib.hwbase.gpio.GPIOException;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusNotAvailableException;
import se.obvano.lib.communication.combus.ComBusView;
import se.obvano.lib.communication.combus.ComBuses;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.system.ExitCode;

@SuppressWarnings("UseOfSystemOutOrSystemErr")
public final class RS485Test
	{
	public static void main(String[] args) throws SerialPortException, InterruptedException, IOException, GPIOException, ComBusNotAvailableException, NoSuchModuleException, TimeoutException
		{
		Logging.setAllLogLevels(LogLevel.INFO);

		FnsGpioMapping mapping = FnsGpioMapping.STRAIGHT_MAP();
		FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform(mapping);
		CANBus canBus = hwPlatform.getCanBus();
		// Sets the watchdog property before Modules is constructed, so it is already in place
		// during module setup.
		System.setProperty("CAN_BUS_WATCHDOG", "false");
		Modules modules = new Modules(hwPlatform, canBus, new File("."), 10);
		System.out.println("Waiting for modules");
		// Continues only if the modules report ready within the 20000 timeout; otherwise the else
		// branch exits with the BAD_HARDWARE code.
		if (modules.waitForModules(20000))
			{
			System.out.println("Modules say they are ready");
			Toolkit.getDefaultToolkit().beep();
			ComBuses comBuses = modules.getComBuses();

			// Prints the type of each bus the modules expose, as a quick check of what was
			// discovered.
			for (ComBusView comBus : comBuses.getComBusViews())
				{
				System.out.println(comBus.getType().name());
				}

			// Buses are addressed as (module, port): all four are on module 2, ports 1 to 4, with
			// no protocol assigned.
			ComBus comBusA = comBuses.getComBus(2, 1, CDLProtocol.UNDEFINED);
			ComBus comBusA1 = comBuses.getComBus(2, 2, CDLProtocol.UNDEFINED);
			ComBus comBusB = comBuses.getComBus(2, 3, CDLProtocol.UNDEFINED);
			ComBus comBusB2 = comBuses.getComBus(2, 4, CDLProtocol.UNDEFINED);
			if (comBusA instanceof SerialComBus)
				{
				}
			// Background reader that prints everything received on the fourth port
			Thread t = new Thread(new Runnable()
			{
			public void run()
				{
				// Reserves the bus for the lifetime of this thread. Read errors are printed and
				// the loop goes on, so the thread never ends by itself.
				comBusB2.reserveBus();
				while (true)
					{
					try
						{
						{
						byte[] data = new byte[100];
						// Waits up to 1000 for data in a 100-byte buffer. Only the bytes actually
						// read are decoded with the platform default charset, so a read of 0
						// prints an empty line.
						int read = comBusB2.read(data, 1000);
						System.out.println(new String(data, 0, read));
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
				}
			});
			// Daemon, so this endless reader does not keep the JVM running after main returns.
			t.setDaemon(true);
			t.start();

			// Reserves both sending buses, each with a 2000 timeout, before any write.
			comBusA.reserveBus(2000);
			comBusB.reserveBus(2000);

			// 100000 passes at one second each run for roughly 100000 seconds, about 27.8 hours,
			// before the buses are released.
			for (int i = 0; i < 100000; i++)
				{
				String testMessage = "Hej, hej, hemskt mycket hej";
				comBusA.write(testMessage.getBytes());
				comBusB.write(testMessage.getBytes());
				Thread.sleep(1000);
				}

			comBusA.releaseBus();
			comBusB.releaseBus();

			// Gives the daemon reader 5000 ms to print the last arrivals before main returns and
			// the JVM can end.
			Thread.sleep(5000);
			}
		else
			{
			System.out.println("Failed to initialize modules!");
			System.exit(ExitCode.BAD_HARDWARE.getCode());
			throw new NoSuchModuleException("No LON module found");
			}
		}
	}
