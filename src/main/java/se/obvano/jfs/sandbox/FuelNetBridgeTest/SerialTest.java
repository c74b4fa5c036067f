/*
 * Loopback throughput test for an RS485 CAN module. It waits for module 1 and gives four of its
 * serial buses the same settings: 38400 baud, 8N1, half duplex. It then starts a Receiver on buses
 * 2 and 4 and writes 100000 five-digit counter strings to buses 1 and 3. Each Receiver rebuilds
 * five-byte frames, parses them as numbers and reports any that do not follow the previous one, so
 * a lost or corrupted frame shows up as a gap. The receivers start before sending begins, and they
 * are stopped only after a two-second pause.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fuelnet.modules.NoSuchModuleException;
import se.obvano.jfs.fuelnet.modules.NoSuchPortException;
import se.obvano.jfs.fuelnet.modules.server.CanModuleRS485;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Timer;
import se.obvano.lib.Utils;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.system.ExitCode;

public class SerialTest {


    /**
     * Reads fixed five-byte frames from one bus on its own thread until stop() is called. The flag
     * is volatile so the main thread's change is seen by the reading loop.
     */
    private static final class Receiver {
        private final SerialComBus comBus;
        private volatile boolean stop = false;

        Receiver(final SerialComBus comBus) {
            this.comBus = comBus;
        }

        public void start() {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The same timer is reset before every read call below, so each call
                            // gets a freshly started one-second timer.
                            Timer timeout = new Timer(1000);
                            long counter = 0;
                            long startTime = System.currentTimeMillis();
                            try {
                                // The bus is held for the whole loop and released once after it.
                                // If it cannot be reserved within 5000 ms, the TimeoutException
                                // skips the loop and only the release and summary run.
                                comBus.reserveBus(5000);
                                // Starts at -1 so the first expected token is 0, the first value
                                // the sender writes.
                                long previousValue = -1;
                                while (!stop) {
                                    byte[] data = new byte[5];
                                    int pos = 0;
                                    int val = -1;
                                    do {
                                        timeout.reset();
                                        val = comBus.read(timeout);
                                        // Negative results add no byte, so reading goes on until
                                        // five bytes arrive or stop is set.
                                        if (val > -1) {
                                            data[pos++] = Utils.unsignedByte(val);
                                        }
                                    } while (pos < data.length && !stop);
                                    // A partly filled frame at shutdown is dropped rather than
                                    // parsed.
                                    if(stop) {
                                        break;
                                    }
                                    String txtVal = new String(data, StandardCharsets.UTF_8);
                                    // Counts every complete frame, including frames that fail to
                                    // parse.
                                    counter++;
                                    try {
                                        // A frame "00042" parses to 42. It passes silently if the
                                        // previous token was 41; otherwise the mismatch is printed
                                        // and checking continues from 42.
                                        long token = Long.parseLong(
                                                txtVal
                                        );
                                        if (token != previousValue + 1) {
                                            System.out.println("Invalid token received, expected " + (previousValue + 1) + " got " + token);
                                        }
                                        previousValue = token;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (TimeoutException e) {
                                System.out.println("Failed to reserve com bus for reading!");
                            }
                            comBus.releaseBus();
                            System.out.println("Read thread exited with " + counter + " tokens read");
                            long timeSpan = System.currentTimeMillis() - startTime;
                            System.out.println("Reader ended after " + timeSpan + " ms");
                        }
                    }
            ).start();
        }

        public void stop() {
            stop = true;
        }
    }

    public static void main(String[] args) throws IOException, NoSuchModuleException, NoSuchPortException, TimeoutException {
        Logging.setAllLogLevels  (LogLevel.INFO);
        FnsGpioMapping mapping = FnsGpioMapping.detect();
        System.out.println("mapping: " + mapping.getClass().getName());
        FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform();
        CANBus canBus = hwPlatform.getCanBus();
        System.setProperty("CAN_BUS_WATCHDOG", "false");
        Modules modules = new Modules(hwPlatform, canBus, new File("."), 10);
        System.out.println("Waiting for modules");
        if (!modules.waitForModules(20000)) {
            System.out.println("Failed to initialize modules!");
            System.exit(ExitCode.BAD_HARDWARE.getCode());
        }
        System.out.println("Modules say they are ready");
        modules.getComBuses();

        CanModuleRS485 module = (CanModuleRS485) modules.getModule(1);
        System.out.println(module.getFirmwareVersion());

        // Buses 1 and 3 are written and buses 2 and 4 are read.
        SerialComBus sendBus1 = module.getComBus(1);
        SerialComBus recBus1 = module.getComBus(2);
        SerialComBus sendBus2 = module.getComBus(3);
        SerialComBus recBus2 = module.getComBus(4);
        sendBus1.setComSettings(BitRate.B38400, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.HALF);
        recBus1.setComSettings(BitRate.B38400, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.HALF);
        sendBus2.setComSettings(BitRate.B38400, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.HALF);
        recBus2.setComSettings(BitRate.B38400, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.HALF);

        Receiver rec1 = new Receiver(recBus1);
        rec1.start();
        Receiver rec2 = new Receiver(recBus2);
        rec2.start();

        sendBus1.reserveBus(5000);
        sendBus2.reserveBus(5000);
        long startTime = System.currentTimeMillis();
        System.out.println("Starting single bytes test");
        // Each pass writes the same zero-padded string to both send buses. For example, i = 7
        // gives "00007", so every value up to 99999 fills exactly one five-byte frame.
        for(Long i = 0L; i < 100000L; i++) {
            byte[] data = String.format("%05d", i).getBytes(StandardCharsets.UTF_8);
            sendBus1.write(data);
            sendBus2.write(data);
        }
        sendBus1.releaseBus();
        sendBus2.releaseBus();
        // The measured span covers only the writes, not the two-second wait that follows.
        long timeSpan = System.currentTimeMillis() - startTime;
        Utils.pause(2000);
        rec1.stop();
        rec2.stop();
        System.out.println("Write ended after " + timeSpan + " ms");

    }
}
