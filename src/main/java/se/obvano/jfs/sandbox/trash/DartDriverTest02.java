/*
 * Drives a DART fuel point over a real serial port in an endless poll loop. It builds an in-memory
 * fuel point configuration, wraps port COM10 in a JSSC-based com bus and obtains the DART bus and
 * its per-point com bus, which it reserves. Each pass sends a poll, logs a direct reply or else
 * reads and logs pending messages, writes the com dump, and waits 250 ms.
 */
package se.obvano.jfs.sandbox.trash;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortException;

import se.obvano.jfs.fns.communication.FuelPointComBus;
import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.jfs.fns.communication.dart.level3.master.DartEotMsg;
import se.obvano.jfs.fns.communication.dart.level3.master.DartPollMsg;
import se.obvano.jfs.fuelnet.configuration.DispenserProtocol;
import se.obvano.jfs.fuelnet.configuration.FuelPointConfiguration;
import se.obvano.jfs.fuelnet.fuelpoint.DeviceDetectionMode;
import se.obvano.jfs.fuelnet.fuelpoint.FuelPointBus;
import se.obvano.jfs.fuelnet.fuelpoint.dart.DartFuelPointBus;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.JSSCSerialComBus;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.configstores.ConfigStoreException;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.file.cdl.CDLReason;
import se.obvano.lib.throwable.InvalidArgumentException;

public final class DartDriverTest02
{
	private final static Logging LOGGING;
	static {
		Logging.setupConsoleOnly(LogLevel.DEBUG);
		LOGGING = Logging.getInstance(new Object() {}.getClass().getEnclosingClass().getName());
	}

	public static void main(String[] args) throws ConfigStoreException, IOException, SerialPortException, InterruptedException, InvalidArgumentException, TimeoutException
	{
		Logging.setAllLogLevels(LogLevel.DEBUG);

		FuelPointConfiguration fuelPointConfiguration = FuelPointConfiguration.createMemoryConfiguration(
				1,
				80,
				"TestPump01",
				DispenserProtocol.DART,
				DeviceDetectionMode.MODULE_PORT_ADDR,
				1,
				1,
				80,
				true);

		SerialPort serialPort = new SerialPort("COM10");
		SerialComBus serialComBus = new JSSCSerialComBus("DartSerialComBus", CDLProtocol.DART, serialPort, 1024, 1024, new File("ComLog"), 2);
		serialComBus.setComSettings(BitRate.B9600, DataBits.EIGHT, Parity.ODD, StopBits.ONE, Duplex.HALF);

		// A com bus for this one fuel point is created from the DART bus, and all polls and reads
		// below go through it.
		FuelPointBus dartBus = DartFuelPointBus.getBus(serialComBus, fuelPointConfiguration);
		FuelPointComBus dartFuelPointBus = dartBus.createFuelPointComBus(fuelPointConfiguration);

		// The com bus is reserved once, before the loop, and is never released, since the loop has
		// no exit.
		dartFuelPointBus.reserveBus(10_000L);

		// Loops forever, so the process has to be stopped from outside.
		do {
			LOGGING.info("SEND: POLL", "main()");
			// The poll is addressed with (1, 80), the same pair every read below uses.
			FuelPointMessage response = dartFuelPointBus.sendMessage(DartPollMsg.create((byte) 1, (byte) 80));
			if (response != null) {
				LOGGING.info("RESPONSE: " + response, "main()");
				// A reply that is not an EOT message is logged a second time.
				if (!(response instanceof DartEotMsg)) {
					LOGGING.info("RESPONSE: " + response, "main()");
				}
			} else {
				// With no direct reply, reads with argument 10 repeat until one returns null, so
				// everything readable is logged before the next poll.
				response = dartFuelPointBus.readMessage((byte) 1, (byte) 80, 10);
				while (response != null) {
					LOGGING.info("RESPONSE: " + response, "main()");
					response = dartFuelPointBus.readMessage((byte) 1, (byte) 80, 10);
				}
			}

			// The com dump is written on every pass, tagged with the ZERO_FILL reason whatever was
			// received.
			serialComBus.writeComDump(CDLReason.ZERO_FILL);

			Thread.sleep(250);
		} while (true);
	}
}
