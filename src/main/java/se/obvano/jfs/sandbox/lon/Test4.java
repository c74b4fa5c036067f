/*
 * Brings up CAN hardware and modules the same way Test3 does, then builds a single IFSF fuel point
 * on the first IFSF LON com bus and waits for it to come online. main defines two products, a fuel
 * point configuration with one nozzle bound to product 1, a volatile legal store and an in-memory
 * state store, and passes them with the bus to FuelPoint. Before that it makes sure a State folder
 * with subfolders 1 and 2 exists under the data path, and loads or freshly creates a dual-file
 * global state store there.
 */
package se.obvano.jfs.sandbox.lon;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.Legal;
import se.obvano.jfs.fns.StandardUnit;
import se.obvano.jfs.fns.VolatileLegal;
import se.obvano.jfs.fuelnet.Platform;
import se.obvano.jfs.fuelnet.configuration.DispenserProtocol;
import se.obvano.jfs.fuelnet.configuration.FuelPointConfiguration;
import se.obvano.jfs.fuelnet.configuration.NozzleConfiguration;
import se.obvano.jfs.fuelnet.configuration.ProductConfigurations;
import se.obvano.jfs.fuelnet.fuelpoint.DeviceDetectionMode;
import se.obvano.jfs.fuelnet.fuelpoint.FuelPoint;
import se.obvano.jfs.fuelnet.fuelpoint.FuelPointClearDisplayMode;
import se.obvano.jfs.fuelnet.fuelpoint.FuelPointStateStore;
import se.obvano.jfs.fuelnet.fuelpoint.FuelPointStatesStore;
import se.obvano.jfs.fuelnet.fuelpoint.ifsf.IfsfFuelPointBus;
import se.obvano.jfs.fuelnet.fuelpoint.ifsf.IfsfFuelPointComBus;
import se.obvano.jfs.fuelnet.modules.NoSuchModuleException;
import se.obvano.jfs.fuelnet.modules.server.CanModuleLON;
import se.obvano.jfs.fuelnet.modules.server.Module;
import se.obvano.jfs.fuelnet.modules.server.ModuleType;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.fuelnet.products.ProductViews;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.communication.combus.ComBuses;
import se.obvano.lib.communication.ifsflon.IfsfLonNodeAddress;
import se.obvano.lib.config.ISO4217;
import se.obvano.lib.configstores.ConfigStoreException;
import se.obvano.lib.configstores.dualinifile.DualFileIniConfigurationStore;
import se.obvano.lib.system.ExitCode;
import se.obvano.lib.throwable.InvalidArgumentException;

public final class Test4 {

    private final @NotNull CanModuleLON lonModule;
    private final Modules modules;
    private final ComBuses comBuses;
    private final static Logging LOGGING;

    private static final Platform platform;

    static {
        platform = Platform.getInstance();
        Logging.setupAll(LogLevel.INFO, new File(platform.getLogPath(), "Controller"), 2000000, 100);
        // Logging is configured first so the logger fetched here, named after Test4 through the
        // anonymous class's enclosing class, writes to the Controller log.
        LOGGING = Logging.getInstance(new Object(){}.getClass().getEnclosingClass().getName());
    }

    public Test4(@Nullable File comDumpFolder) throws NoSuchModuleException {
        FNSHardwarePlatform hwPlatform;
        try {
            hwPlatform = new FNSHardwarePlatform();
        } catch (IllegalArgumentException e) {
            LOGGING.severe("Shutting down due to invalid configuration: " + e.getMessage(), "start()", e);
            System.exit(ExitCode.BAD_CONFIGURATION.getCode());
            // Never reached after System.exit, but the rethrow lets the compiler treat hwPlatform
            // as definitely assigned.
            throw e;
        }

        // Waits without limit, polling once per pause, until the CAN interface is available.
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
            // The first LON module found is kept; none found raises NoSuchModuleException rather
            // than leaving lonModule null.
            if (lonModules.size() > 0) {
                firstLonModule = (CanModuleLON) lonModules.get(0);
            } else {
                throw new NoSuchModuleException("No LON module found");
            }
            comBuses = modules.getComBuses();
        } else {
            LOGGING.severe("Failed to initialize modules!", "start()");
            System.exit(ExitCode.BAD_HARDWARE.getCode());
            // Unreachable after exit; the throw ends this path so the compiler accepts the final
            // fields as assigned.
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


    public static void main(String[] args) throws NoSuchModuleException, ConfigStoreException, InvalidArgumentException {
        Test4 test = new Test4(new File("com_dumps"));


        // This local list shadows the field name; test.comBuses is the ComBuses field it is
        // filtered from.
        List<ComBus> comBuses = test.comBuses.getComBuses(ComBusType.IFSF_LON);

        ProductConfigurations productConfigurations = new ProductConfigurations(ISO4217.SWEDISH_KR);
        // Id 1 here is the product that the nozzle configured below is set to.
        productConfigurations.addProduct(1, "Diesel", "CustDiesel", StandardUnit.LITER, new BigDecimal("0.25"), true);
        productConfigurations.addProduct(2, "95 Oktan", "Cust95", StandardUnit.LITER, new BigDecimal("0.25"), true);
        ProductViews productViews = new ProductViews(productConfigurations);
        FuelPointConfiguration fuelPointConfiguration =
                FuelPointConfiguration.createIfsfMemConf(
                        10,
                        10,
                        "customerLabel",
                        DispenserProtocol.IFSF,
                        DeviceDetectionMode.LON,
                        1,
                        1,
                        false);
        NozzleConfiguration nozzleConfiguration = fuelPointConfiguration.addNozzle(1);
        nozzleConfiguration.setProductId(1);
        // get(0) throws IndexOutOfBoundsException when no IFSF LON bus exists; the bus and its com
        // bus are both derived from the same fuel point configuration.
        IfsfFuelPointBus fuelPointBus = IfsfFuelPointBus.getBus(comBuses.get(0), fuelPointConfiguration);
        IfsfFuelPointComBus fuelPointComBus = fuelPointBus.createFuelPointComBus(fuelPointConfiguration);

        Legal legal = new VolatileLegal();
        Platform platform = Platform.getInstance();
        File stateRootFolder = new File(platform.getDataPath(), "State");
        if (!stateRootFolder.exists()) {
            // mkdir creates one level only, so the root must exist before subfolders 1 and 2 are
            // made below it; the mkdir results are not checked.
            stateRootFolder.mkdir();
        }
        File primStateFolder = new File(stateRootFolder, "1");
        File secStateFolder = new File(stateRootFolder, "2");
        if (!primStateFolder.exists()) {
            primStateFolder.mkdir();
        }
        if (!secStateFolder.exists()) {
            secStateFolder.mkdir();
        }
        try {
            // The same store name and file pair is used for the load and for the create fallback,
            // so a failed load lets startup continue with a new store instead of stopping.
            DualFileIniConfigurationStore.load("GlobalStates", new File(primStateFolder, "globalStates.ini"), new File(secStateFolder, "globalStates.ini"));
        } catch (ConfigStoreException e) {
            LOGGING.warning("Failed to load global states from " + stateRootFolder.getAbsolutePath() + ": " + e.getMessage(), "start()", e);
            LOGGING.warning("Starting with no state history", "start()");
            DualFileIniConfigurationStore.create("GlobalStates", new File(primStateFolder, "globalStates.ini"), new File(secStateFolder, "globalStates.ini"));
        }

        // State for this fuel point is kept only in memory, keyed by the configuration's id.
        FuelPointStateStore fuelPointStateStore = FuelPointStatesStore.createFuelPointMemStateStore((fuelPointConfiguration.getId()));

        // FuelPoint receives the configuration, state store, bus, products and legal store built
        // above, with the display set not to clear.
        FuelPoint fp = new FuelPoint(
                fuelPointConfiguration,
                fuelPointStateStore,
                fuelPointBus,
                productViews,
                legal,
                null,
                null,
                null,
                FuelPointClearDisplayMode.DONT_CLEAR,
                0, 0,
                true);
        System.out.println(fp);

        // Blocks with no timeout until the fuel point com bus reports online, then pauses so the
        // fuel point can run.
        while (!fuelPointComBus.isOnline()) {
            Utils.pause(1000);
        }
        Utils.pause(200000);

        IfsfLonNodeAddress target = new IfsfLonNodeAddress(1, 1);

        // The final pauses keep the process running, so the fuel point stays active until main
        // returns.
        Utils.pause(1500000);
        Utils.pause(10000);
    }

}
