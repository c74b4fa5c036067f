/*
 * Runs a TapNetReporter against a CoFlexServer on a free loopback port. A DummyTapNetFNS supplies
 * the reporter's router, and a SystemMonitor drives an LEDController on a dummy hardware layer.
 * Three fuel point open events are sent on the state change channel, and they must come out at
 * TapNet as three FUEL_POINT_STATUS reports in order. The status LED must then be set on at some
 * point.
 */
package se.obvano.jfs.sandbox.trash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.obvano.jfs.fuelnet.events.FuelNetEventChannels.FUEL_POINT_STATE_CHANGE_CHANNEL;
import static se.obvano.lib.communication.tapnet.client.CoFlexRouterTest.receive;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fns.LEDController;
import se.obvano.jfs.fns.tapnet.reporter.SystemMonitor;
import se.obvano.jfs.fuelnet.DummyHardwareLayer;
import se.obvano.jfs.fuelnet.OpenCloseReason;
import se.obvano.jfs.fuelnet.events.FPOpenEvent;
import se.obvano.lib.communication.tapnet.client.CoFlexRouter;
import se.obvano.lib.communication.tapnet.client.CoFlexServer;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.communication.tapnet.reporter.TapNetReporter;
import se.obvano.lib.event.EventSystem;

/**
 * What TapNetReportTest.main does, against a TapNet server on a free port.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TapNetReportJobTest {

    @Test
    void fuelPointEventsAreReportedAndTheLedShowsTheLink() throws Exception {
        final CoFlexRouter tapNet = new CoFlexRouter("TapNet");
        // The queue is filled through CoFlexRouterTest.receive with the FUEL_POINT_STATUS tag id.
        final BlockingQueue<CoFlexMsg> reports = receive(tapNet, CoFlexTagId.FUEL_POINT_STATUS);
        final CoFlexServer server = new CoFlexServer(tapNet, "TapNet", InetAddress.getLoopbackAddress(), 0);

        final BlockingQueue<Boolean> led = new LinkedBlockingQueue<>();
        // The override calls super first, so the dummy hardware is still set, and then records
        // each value in led.
        final LEDController ledController = new LEDController(new FNSHardwarePlatform(new DummyHardwareLayer(), FnsGpioMapping.STRAIGHT_MAP())) {
            @Override
            public void setStatusLed(final boolean on) {
                super.setStatusLed(on);
                led.add(on);
            }
        };
        final TapNetReporter reporter = new TapNetReporter(30000, 100, 50);
        // The reporter's router connects to the TapNet server on the port it got.
        reporter.start(new DummyTapNetFNS(90005, "127.0.0.1", server.getPort()).getTapNetRouter());
        new SystemMonitor(reporter, ledController).start();

        for (int fuelPoint = 1; fuelPoint <= 3; fuelPoint++) {
            // Sends fuel points 1 to 3, each with open set to true and the CONFIGURATION reason.
            EventSystem.getInstance().sendEvent(new FPOpenEvent(1, fuelPoint, true, OpenCloseReason.CONFIGURATION),
                    FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel());
        }
        for (int fuelPoint = 1; fuelPoint <= 3; fuelPoint++) {
            // Reports are read in order, so they must arrive in send order. A poll that gives null
            // after 5 s fails with a NullPointerException.
            final CoFlexTag report = reports.poll(5, TimeUnit.SECONDS).getRootTag().getTag(CoFlexTagId.FUEL_POINT_STATUS);
            assertEquals(fuelPoint, report.getVariable(CoFlexVarId.FUEL_POINT_ID).getValueAsInt());
            assertEquals(true, report.getVariable(CoFlexVarId.FUEL_POINT_OPEN).getValue());
        }
        Boolean on;
        // Skips off values. The loop ends on the first true, or on null when nothing comes within
        // 5 s, which then fails the assertion. For example, false, false, true passes.
        do {
            on = led.poll(5, TimeUnit.SECONDS);
        } while (Boolean.FALSE.equals(on));
        assertEquals(Boolean.TRUE, on);
    }
}
