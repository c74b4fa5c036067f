/*
 * Manual hardware check. It steps the platform's LED display through ZERO to NINE with a dot blink
 * per digit. It then powers the modules on the CAN bus, takes module 2 as a multi-port serial
 * module, configures port 1 and writes a greeting plus a byte sweep. Finally it waits and powers
 * the modules down. main builds the platform and runs test once, with logging quiet except for the
 * remote hardware layer.
 */
package se.obvano.jfs.sandbox.remotehwserver;

import java.io.File;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fuelnet.modules.server.CanModuleMultiRS;
import se.obvano.jfs.fuelnet.modules.server.Module;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;

public final class Test1 {

    private static final Logging LOGGING;

    static {
        LOGGING = Logging.getInstance(new Object() {
        }.getClass().getEnclosingClass().getName());
    }

    private final FNSHardwarePlatform hwPlatform;
    /**
     * Set only inside test, where power is enabled and later disabled through it.
     */
    private Modules modules;

    public Test1(final FNSHardwarePlatform hwPlatform) throws Exception {
        this.hwPlatform = hwPlatform;
    }

    /**
     * The LED phase starts after a 2.5 s wait. Each digit is shown with the dot off for 500 ms,
     * then with the dot on for 500 ms, so the ten digits take about 10 s.
     */
    void test() throws Exception {
        System.out.println("Starting test");
        Thread.sleep(2500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.ZERO);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.ONE);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.TWO);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.THREE);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.FOUR);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.FIVE);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.SIX);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.SEVEN);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.EIGHT);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        hwPlatform.setLEDValue(FNSHardwarePlatform.LEDValue.NINE);
        Thread.sleep(500L);
        hwPlatform.setLEDDotOn();
        Thread.sleep(500L);
        hwPlatform.setLEDDotOff();
        Thread.sleep(500L);

        // Set before Modules is constructed, so any read of CAN_BUS_WATCHDOG during or after
        // construction sees false.
        System.setProperty("CAN_BUS_WATCHDOG", "false");
        modules = new Modules(hwPlatform, hwPlatform.getCanBus(), new File("."), 10);
        modules.enablePower();
        // Waits 4 s after power-on before querying module 2.
        Thread.sleep(4000L);
        // A null result takes the else branch and skips all serial output. A module that is not a
        // CanModuleMultiRS makes the cast below throw ClassCastException.
        final Module module = modules.getModule(2);
        if (module != null) {
            System.out.println("Module type: " + module.getTypeName());
            System.out.println("Module version: " + module.getFirmwareVersion());
            final CanModuleMultiRS mod422 = (CanModuleMultiRS) module;
            System.out.println("Number of serial ports=" + mod422.getPortCount());
            final ComBus modPort = mod422.getComBus(1);
            // Port settings are applied only when the port is a SerialComBus. Any other ComBus is
            // written to with its current settings.
            if (modPort instanceof SerialComBus) {
                ((SerialComBus) modPort).setComSettings(BitRate.B1200, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
            }
            modPort.write("Hej pa dej du!!".getBytes());
            // Sends bytes 0 to 254; 255 itself is excluded. The mask and cast keep the low 8 bits,
            // so values above 127 become negative Java bytes with the same bit pattern.
            for (int i = 0; i < 255; i++) {
                System.out.println("Sending: " + i);
                modPort.write((byte) (i & 0xFF));
            }
        } else {
            System.out.println("Bad module...");
        }
        // The greeting is 15 bytes, plus 255 sweep bytes, for 270 in total. At 1200 baud with 8N1
        // framing (10 bits per byte) that is about 2.25 s on the wire, well within this 10 s wait
        // before power is cut.
        Thread.sleep(10000L);
        modules.disablePower();
    }

    public static void main(String[] args) throws Exception {
        Logging.setAllLogLevels(LogLevel.WARNING);
        // Every logger is set to WARNING except the remote hardware layer, which logs at DEBUG.
        Logging.setLogLevel("se.obvano.lib.communication.remotehw.RemoteHardwareLayer", LogLevel.DEBUG);
        FnsGpioMapping mapping = null;
        // The platform is built with a null GPIO mapping.
        final FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform(mapping);
        final Test1 test = new Test1(hwPlatform);
        test.test();
        // Waits a further 4 s after test returns before main exits.
        Thread.sleep(4000L);
    }

}
