/*
 * Brings up the CAN hardware, waits for the module server to find its modules and takes the first
 * LON module; main then layers Lon and IfsfLon on it, waits for IFSF node 1/1 to come online,
 * reads three data ids from one application database address and prints the returned entries.
 * Construction blocks until the CAN bus is available, and exits the process on bad configuration
 * or when modules fail to start.
 */
package se.obvano.jfs.sandbox.lon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fuelnet.Platform;
import se.obvano.jfs.fuelnet.modules.NoSuchModuleException;
import se.obvano.jfs.fuelnet.modules.server.CanModuleLON;
import se.obvano.jfs.fuelnet.modules.server.Module;
import se.obvano.jfs.fuelnet.modules.server.ModuleType;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.communication.combus.ComBuses;
import se.obvano.lib.communication.ifsflon.IfsfLon;
import se.obvano.lib.communication.ifsflon.IfsfLonDevice;
import se.obvano.lib.communication.ifsflon.IfsfLonMsgCode;
import se.obvano.lib.communication.ifsflon.IfsfLonNodeAddress;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbAddress;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbEntry;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbEntrySet;
import se.obvano.lib.communication.lon.Lon;
import se.obvano.lib.system.ExitCode;

public final class Test3 {

    private final @NotNull CanModuleLON lonModule;
    private final Modules modules;
    private final ComBuses comBuses;
    private final static Logging LOGGING;

    private static final Platform platform;

    static {
        platform = Platform.getInstance();
        Logging.setupAll(LogLevel.INFO, new File(platform.getLogPath(), "Controller"), 2000000, 100);
        LOGGING = Logging.getInstance(new Object(){}.getClass().getEnclosingClass().getName());
    }

    public Test3(@Nullable File comDumpFolder) throws NoSuchModuleException {
        FNSHardwarePlatform hwPlatform;
        try {
            hwPlatform = new FNSHardwarePlatform();
        } catch (IllegalArgumentException e) {
            LOGGING.severe("Shutting down due to invalid configuration: " + e.getMessage(), "start()", e);
            System.exit(ExitCode.BAD_CONFIGURATION.getCode());
            // Never reached after System.exit, but the rethrow lets the compiler see hwPlatform as
            // assigned below.
            throw e;
        }

        // Polls without a limit, so construction hangs while no CAN interface appears.
        while (!hwPlatform.getCanBus().isAvailable()) {
            LOGGING.info("Waiting for CAN interface to become available", "start()");
            Utils.pause(1000);
        }
        LOGGING.info("CAN interface ready", "start()");

        CanModuleLON firstLonModule = null;
        LOGGING.info("Activating modules", "start()");
        modules = new Modules(hwPlatform, hwPlatform.getCanBus(), comDumpFolder, 20);
        if (modules.waitForModules(20000)) {
            List<Module> lonModules;
            lonModules = modules.getModules(ModuleType.LON);
            // Only the first LON module is used; an empty list raises NoSuchModuleException
            // instead of leaving lonModule null.
            if (lonModules.size() > 0) {
                firstLonModule = (CanModuleLON) lonModules.get(0);
            } else {
                throw new NoSuchModuleException("No LON module found");
            }
            comBuses = modules.getComBuses();
        } else {
            LOGGING.severe("Failed to initialize modules!", "start()");
            System.exit(ExitCode.BAD_HARDWARE.getCode());
            // Unreachable after exit; the throw keeps the final fields definitely assigned on
            // every path the compiler sees.
            throw new NoSuchModuleException("No LON module found");
        }
        lonModule = firstLonModule;
    }

    public @NotNull Modules getModules() {
        return modules;
    }

    public @NotNull ComBuses getComBuses() {
        return comBuses;
    }


    public static void main(String[] args) throws NoSuchModuleException {
        Test3 test = new Test3(new File("com_dumps"));
        Lon lon = new Lon(test.lonModule, (byte) 2, (byte)1);
        IfsfLon ifsfLon = new IfsfLon(lon);
        IfsfLonNodeAddress target = new IfsfLonNodeAddress(1, 1);
        IfsfLonDevice device = ifsfLon.getCreateDevice(target);
        // No timeout: main blocks until the device reports online.
        while (!device.isOnline()) {
            Utils.pause(1000);
        }

        IfsfLonDbAddress dbAddress = new IfsfLonDbAddress(new int[]{0x22, 0x10});
        IfsfLonDbEntrySet response = device.readFromDb(IfsfLonMsgCode.MC_APPLICATION_DB, dbAddress, new int[]{0x01, 0x14, 0xFE});
        // A null response means the read returned no entry set, and nothing is printed.
        if(response != null) {
            System.out.println("Read succeeded, this was the response");
            for (IfsfLonDbEntry entry : response.getEntries(dbAddress)) {
                System.out.println(entry);
            }

        }
        // Long pauses keep the process, and the LON stack behind it, running after the read.
        Utils.pause(1500000);
        Utils.pause(10000);
    }

}
