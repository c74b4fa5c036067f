package se.obvano.jfs.sandbox.ppdrivertest;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fuelnet.Platform;
import se.obvano.jfs.fuelnet.modules.server.Module;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Timer;
import se.obvano.lib.Utils;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusNotAvailableException;
import se.obvano.lib.communication.combus.ComBuses;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.system.ExitCode;
import se.obvano.lib.system.PlatformType;
import se.obvano.lib.text.Text;

/**
 * PriceDisplayDriverTool is a test tool for the price display driver. It sends
 * random tokens on one com bus and reads them back on another.
 *
 */
public final class PriceDisplayDriverTool
{
	private static final Logging			LOGGING;
	/** The instance for controlling some of the platforms parameters. */
	private static final	Platform			platform = Platform.getInstance();

	/** Object handling the modules. */
	private final		Modules					modules;
	/** Object handling the com buses for the modules. */
	private final		ComBuses				comBuses;

	/**
	 * Static initializers run in text order, so platform is already set here; logging is set up
	 * before the logger below is fetched.
	 */
	static
	{
		Logging.setupAll(LogLevel.INFO,
						 new File(platform.getLogPath(), "Controller"),
						 2000000,
						 100);
		// The anonymous subclass yields this class's name,
		// "se.obvano.jfs.sandbox.ppdrivertest.PriceDisplayDriverTool", without naming the class
		// literally.
		LOGGING = Logging.getInstance(
			new Object(){}.getClass().getEnclosingClass().getName());
	}

	////////////////////////////////////////////////////////////////////////////////
	// Constructor & finalizing
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link PriceDisplayDriverTool} object.
	 *
	 * @param	comDumpFolder		Folder for writing data dumps.
	 */
	public PriceDisplayDriverTool(@Nullable
								  final File	comDumpFolder)
	{

		//
		// Configure the modules
		//
		FNSHardwarePlatform hwPlatform;

		// Create the hardware platform
		try
		{
			hwPlatform = new FNSHardwarePlatform();
		}
		catch(IllegalArgumentException e)
		{
			LOGGING.severe("Shutting down due to invalid configuration: "
							  + e.getMessage(),
						   "start()",
						   e);
			// System.exit does not return; the throw after it only lets hwPlatform count as
			// definitely assigned below.
			System.exit(ExitCode.BAD_CONFIGURATION.getCode());
			throw e; //--> Compiler...
		}

		// Wait for the hardware interface to be available
		while (!hwPlatform.getCanBus().isAvailable())
		{
			// Polls once a second with no limit, so construction blocks until the CAN interface is
			// available.
			LOGGING.info("Waiting for CAN interface to become available",
						 "start()");

			Utils.pause(1000L);
		}

		LOGGING.info("CAN interface ready", "start()");

		// Create the object that handles the modules
		LOGGING.info("Activating modules", "start()");
		// Make sure not to use the CAN bus watchdog functionality
		System.setProperty("CAN_BUS_WATCHDOG", "false");
		modules = new Modules(hwPlatform,
							  hwPlatform.getCanBus(),
							  comDumpFolder,
							  20);

		// On platform type NONE the module wait and the exit on failure are both skipped.
		if (platform.getPlatformType() != PlatformType.NONE)
		{
			// Wait for the modules to announce their presence on the bus
			if (modules.waitForModules(20000L))
			{
				for (final Module module : modules.getModules())
				{
					LOGGING.info("Found module: " + module, "main()");
				}
			}
			else
			{
				// Reached when the modules have not appeared within 20000 ms (20 s).
				LOGGING.severe("Failed to initialize modules!", "start()");
				System.exit(ExitCode.BAD_HARDWARE.getCode());
			}
		}

		// Load the collection of com buses in the system
		comBuses = modules.getComBuses();
	}

	/** Access the modules object */
	@NotNull public Modules getModules() {
		return modules;
	}

	/** Access the com buses object */
	@NotNull public ComBuses getComBuses() {
		return comBuses;
	}

	/**
	 * Sends one random byte per round and waits up to 1000 ms for it on the receiver. Write and
	 * read errors are only logged and the loop goes on, so this returns only when a read yields
	 * -1.
	 */
	private void transferData(@NotNull ComBus sender, @NotNull ComBus receiver) {
		byte token;
		while (true) {
			// Math.random() is below 1.0, so the cast gives 0 to 254; 255 is never sent.
			token = Utils.unsignedByte((int)(255.0*Math.random()));
			try {
				sender.write(token);
				LOGGING.info("Sent: "+ Text.byteToHex(Utils.unsignedByte(token)), "main()");
			} catch (IOException e) {
				LOGGING.error("Failed to write data to com bus", "main()", e);
			}
			try {
				final int answer = receiver.read(new Timer(1000L));
				// -2: nothing to read within the timeout, -1: stop transferring
				if (answer == -2) {
					LOGGING.info("No token available to read", "main()");
				} else if (answer == -1) {
					return;
				} else {
					if ((token & 0xFF) != answer) {
						LOGGING.info("Read an invalid token from the com bus: "+ Text.byteToHex(Utils.unsignedByte(answer)), "main()");
					} else {
						LOGGING.info("received: "+ Text.byteToHex(Utils.unsignedByte(answer)), "main()");
					}
				}
			}catch (IOException e) {
				LOGGING.error("Failed to read from com bus", "main()", e);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Executing
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Start executing the program.
	 *
	 * @param	args		Command line arguments, ignored.
	 *
	 * @throws	ComBusNotAvailableException		When a com bus cannot be reserved.
	 */
	public static void main(final String[] args)
		throws ComBusNotAvailableException, TimeoutException {
		final int MODULE_ID = 3;
		final int PORT_NR = 1;

		final PriceDisplayDriverTool ppTool = new PriceDisplayDriverTool(new File("com_dumps"));

		final ComBus comBus1 = ppTool.getComBuses().getComBus(MODULE_ID, PORT_NR, CDLProtocol.UNDEFINED);
		final ComBus comBus2 = ppTool.getComBuses().getComBus(MODULE_ID, 2, CDLProtocol.UNDEFINED);
		if (comBus1 == null || comBus2 == null) {
			LOGGING.error("No com bus found for module 3 port 1 or port 11", "main()");
			System.exit(ExitCode.BAD_CONFIGURATION.getCode());
		}

		// Reserved before the try, so the release in the finally below runs only once this bus is
		// held.
		comBus1.reserveBus(2000L);
		// Both ports get the same settings: 9600 baud, 8 data bits, no parity, one stop bit, full
		// duplex. Each cast throws ClassCastException if the bus is not a SerialComBus.
		try {
			((SerialComBus)comBus1).setComSettings(BitRate.B9600, DataBits.EIGHT,
													 Parity.NONE, StopBits.ONE, Duplex.FULL);
			try {
				comBus2.reserveBus(2000L);
				((SerialComBus)comBus2).setComSettings(BitRate.B9600, DataBits.EIGHT,
						Parity.NONE, StopBits.ONE, Duplex.FULL);
				// Blocks until transferData returns; the finally blocks then release bus 2 before
				// bus 1.
				ppTool.transferData(comBus1, comBus2);
			}catch (IOException e) {
				LOGGING.error("Failed to set communication parameters for com bus 2", "main()");
			}finally {
				comBus2.releaseBus();
			}
		} catch (IOException e) {
			LOGGING.error("Failed to set communication parameters for com bus 1", "main()");
		}finally {
			comBus1.releaseBus();
		}
	}
}
