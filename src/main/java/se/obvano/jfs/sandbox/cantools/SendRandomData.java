/*
 * Command-line tool that brings up the module stack on the hardware platform and takes the serial
 * bus of one module port. It sets that bus to 9600 baud, 8 data bits, no parity, one stop bit and
 * full duplex. It then writes each byte value from 0 to 255 in ascending order, one every 350 ms.
 */
package se.obvano.jfs.sandbox.cantools;

import java.io.File;
import java.io.IOException;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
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

public abstract class SendRandomData {
    /**
     * This is a stand alone main() program that writes every byte value 0-255 to a serial port of a module.
     *
     * @param args Command line arguments
     * @throws InterruptedException
     * @throws ComBusNotAvailableException
     * @throws IOException
     */
    public static void main(String[] args) throws InterruptedException, IOException, ComBusNotAvailableException {
        if (args.length < 2) {
            System.out.println("use java -jar sendrandomdata module_nr port_nr");
            System.exit(ExitCode.INVALID_ARGUMENT.getCode());
        }
        final int modNr = Integer.parseInt(args[0]);
        final int portNr = Integer.parseInt(args[1]);

        Logging.setAllLogLevels(LogLevel.INFO);

        FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform();
        System.setProperty("CAN_BUS_WATCHDOG", "false");
        Modules modules = new Modules(hwPlatform, hwPlatform.getCanBus(), new File("."), 10);
        System.out.println("Waiting for modules");
        // Waits up to 20 * 1000 = 20,000 ms; a false result ends the process with the bad-hardware
        // exit code.
        if (!modules.waitForModules(20 * 1000)) {
            System.out.println("Failed to initialize modules!");
            System.exit(ExitCode.BAD_HARDWARE.getCode());
        }
        System.out.println("Modules say they are ready");
        ComBuses comBuses = modules.getComBuses();

        final ComBus comBus = comBuses.getComBus(modNr, portNr, CDLProtocol.UNDEFINED);
        // If the port's bus is not a SerialComBus, the cast throws ClassCastException here.
        final SerialComBus serialBus = (SerialComBus) comBus;

        Thread.sleep(2000);
        serialBus.setComSettings(BitRate.B9600, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
        Thread.sleep(2000);

        // Reserved before the first write and released after the last.
        serialBus.reserveBus();

        // 256 writes at 350 ms each take about 256 × 0.35 = 89.6 s; Utils.unsignedByte is called
        // with i from 0 to 255.
        for (int i = 0; i < 256; i++) {
            Thread.sleep(350);
            serialBus.write(Utils.unsignedByte(i));
        }

        serialBus.releaseBus();
    }
}
