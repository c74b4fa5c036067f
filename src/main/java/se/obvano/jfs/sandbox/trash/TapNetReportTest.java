/*
 * Wires a dummy hardware platform, an LED controller that logs each status LED change, a TapNet
 * reporter bound to a dummy FNS router and a system monitor built on the reporter and controller.
 * It then posts twelve fuel point open events on the fuel point state change channel, two seconds
 * apart, and holds the process for an hour. The two request helpers each build a CoFlex message as
 * a tree of tags holding typed variables and send it over a TapNetComLink, logging any failure
 * instead of throwing it.
 */
package se.obvano.jfs.sandbox.trash;

import static se.obvano.jfs.fuelnet.events.FuelNetEventChannels.FUEL_POINT_STATE_CHANGE_CHANNEL;

import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fns.LEDController;
import se.obvano.jfs.fns.tapnet.reporter.SystemMonitor;
import se.obvano.jfs.fuelnet.DummyHardwareLayer;
import se.obvano.jfs.fuelnet.OpenCloseReason;
import se.obvano.jfs.fuelnet.events.FPOpenEvent;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.communication.tapnet.client.TapNetComLink;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexRestartCode;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.communication.tapnet.reporter.TapNetReporter;
import se.obvano.lib.event.EventSystem;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * A program that tests and demonstrates the TapNet report functionality.
 */
public final class TapNetReportTest {
    /**
     * The enclosing class of the anonymous Object subclass is TapNetReportTest, so the logger
     * takes this class's name without spelling it out as a string.
     */
    private static final Logging LOGGING = Logging.getInstance(new Object() {
    }.getClass().getEnclosingClass().getName());

    /**
     * Sets the Fuelnet installation to "started" using the provided {@link TapNetComLink TapNetComLink} instance.
     */
    public static void sendInstallationStartedRequest(final @NotNull TapNetComLink tapNetComLink) {
        // Builds two sibling tags under the root: INSTALL_REQ carrying INSTALLATION_START = true,
        // and PARAMS_REQ with a nested TERMINAL tag that carries the restart code. The value
        // addTag returns is used as the parent for the next level down.
        try {
            CoFlexMsg msg = CoFlexMsg.createMsg();
            CoFlexTag rootTag = msg.getRootTag();
            CoFlexTag installReq = rootTag.addTag(new CoFlexTag(CoFlexTagId.INSTALL_REQ));
            installReq.addVariable(CoFlexVarId.INSTALLATION_START, CoFlexDataTypeId.BOOLEAN, true);
            CoFlexTag paramReq = rootTag.addTag(new CoFlexTag(CoFlexTagId.PARAMS_REQ));
            CoFlexTag terminal = paramReq.addTag(new CoFlexTag(CoFlexTagId.TERMINAL));
            // The restart code is sent as the numeric id of CoFlexRestartCode.UNKNOWN, typed as an
            // unsigned 32-bit value.
            terminal.addVariable(CoFlexVarId.RESTART_CODE, CoFlexDataTypeId.UNSIGNED_32, CoFlexRestartCode.UNKNOWN.getId());
            tapNetComLink.sendRequest(CoFlexAppType.FLEX_WORKER, 1, msg);
        } catch (NotConnectedException e) {
            // The offline case is handled ahead of the general clause so it gets its own log text.
            // Neither failure reaches the caller, so the caller cannot tell whether the request
            // went out.
            LOGGING.warning("Failed to send installation started request message (TapNet is offline)", "sendInstallationStartedRequest()", e);
        } catch (Exception e) {
            LOGGING.warning("Failed to send installation started request message", "sendInstallationStartedRequest()", e);
        }
    }

    /**
     * Sets the Fuelnet installation to done using the provided {@link TapNetComLink TapNetComLink} instance.
     */
    public void sendInstallationDoneRequest(final @NotNull TapNetComLink tapNetComLink) {
        // Unlike the start request, this message holds only the INSTALL_REQ tag with
        // INSTALLATION_DONE = true and has no PARAMS_REQ or TERMINAL part. It goes to the same
        // application type with the same second argument, 1.
        try {
            CoFlexMsg msg = CoFlexMsg.createMsg();
            CoFlexTag rootTag = msg.getRootTag();
            CoFlexTag installReq = rootTag.addTag(new CoFlexTag(CoFlexTagId.INSTALL_REQ));
            installReq.addVariable(CoFlexVarId.INSTALLATION_DONE, CoFlexDataTypeId.BOOLEAN, true);
            tapNetComLink.sendRequest(CoFlexAppType.FLEX_WORKER, 1, msg);
        } catch (NotConnectedException e) {
            LOGGING.warning("Failed to send installation done request message (TapNet is offline)", "sendInstallationDoneRequest()", e);
        } catch (Exception e) {
            LOGGING.warning("Failed to send installation done request message", "sendInstallationDoneRequest()", e);
        }
    }

    /**
     * Main method.
     *
     * @param args args
     */
    public static void main(String[] args) throws UnknownHostException {
        // No real hardware is touched: the dummy layer backs the platform, and STRAIGHT_MAP is the
        // GPIO mapping it is given.
        HardwareLayer hardwareLayer = new DummyHardwareLayer();
        FNSHardwarePlatform fnsHardwarePlatform = new FNSHardwarePlatform(hardwareLayer, FnsGpioMapping.STRAIGHT_MAP());

        //////////////// LED Controller ////////////////

        LEDController ledController = new LEDController(fnsHardwarePlatform) {
            @Override
            public void setStatusLed(boolean on) {
                // Calls super first so the LED is driven as usual, then logs the new state, which
                // gives one log line for every setStatusLed call made through this controller.
                super.setStatusLed(on);
                LOGGING.info("Status LED turned " + (on ? "ON" : "OFF"), "setStatusLed()");
            }
        };

        //////////////// TapNetReporter ////////////////

        TapNetReporter tapNetReporter = new TapNetReporter(30000, 10000, 5000);
        // The TapNet host comes from the tapnet.host system property and falls back to a built-in
        // address when that property is unset.
        DummyTapNetFNS dummyFNS = new DummyTapNetFNS(90005, System.getProperty("tapnet.host", "203.0.113.10"), 2090);
        // The reporter is started on the dummy FNS's router before the system monitor, which is
        // handed this reporter, is created and started.
        tapNetReporter.start(dummyFNS.getTapNetRouter());

        //////////////// SystemMonitor ////////////////

        SystemMonitor systemMonitor = new SystemMonitor(tapNetReporter, ledController);
        systemMonitor.start();

        // EventSystem is obtained as a shared instance, and each event sent through it is
        // addressed to the fuel point state change channel.
        EventSystem eventSystem = EventSystem.getInstance();
        LOGGING.info("Sending status event", "main()");
        // The twelve events differ only in their second argument, which runs from 1 to 12. In all
        // of them the first argument stays 1, the flag stays true and the reason is CONFIGURATION.
        eventSystem.sendEvent(
                new FPOpenEvent(1, 1, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        // There are eleven 2000 ms pauses between the twelve events, so the sequence takes about
        // 22 seconds before the final wait.
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 2, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 3, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 4, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 5, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 6, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 7, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 8, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 9, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 10, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 11, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        Utils.pause(2000);
        LOGGING.info("Sending status event", "main()");
        eventSystem.sendEvent(
                new FPOpenEvent(1, 12, true, OpenCloseReason.CONFIGURATION),
                FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel()
        );
        // Keeps main alive for 3,600,000 ms, which is one hour, after the last event is sent.
        Utils.pause(3600000);
    }

}
