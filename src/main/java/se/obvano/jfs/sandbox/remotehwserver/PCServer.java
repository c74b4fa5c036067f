/*
 * Runs the same remote hardware server as the CAN-based variant, but backed by a
 * MockupHardwareLayer instead of real hardware. The RequestHandler answers requests on
 * FNSHardwarePlatform.REMOTE_HW_PORT while main sleeps in one-second steps until interrupted.
 */
package se.obvano.jfs.sandbox.remotehwserver;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.msglink.PacketHandler;
import se.obvano.lib.communication.msglink.Server;
import se.obvano.lib.communication.remotehw.MockupHardwareLayer;
import se.obvano.lib.communication.remotehw.RequestHandler;

public final class PCServer {

    private static final Logging LOGGING;

    static {
        LOGGING = Logging.getInstance(new Object() {
        }.getClass().getEnclosingClass().getName());
    }

    public static void main(String[] args) throws Exception {
        // Every logger is set to DEBUG before the mockup layer and handler are built.
        Logging.setAllLogLevels(LogLevel.DEBUG);
        final PacketHandler packetHandler = new RequestHandler(new MockupHardwareLayer(100));
        LOGGING.info("Starting Remote Control server at port 33333", "main()");
        // REMOTE_HW_PORT is 33333, the port named in the log line.
        final Server server = new Server(FNSHardwarePlatform.REMOTE_HW_PORT, packetHandler);
        server.start();
        // Keeps the main thread alive after start; an interrupt prints a message and lets main
        // return.
        try {
            while (true) {
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            System.err.println("Interrupted!!!");
        }
    }

}
