/*
 * Reads CAN traffic on a daemon worker thread, parses each frame into a ModuleMsg and passes it to
 * the subclass's handleMsg. main uses it to print every message with a local time stamp. start()
 * and stop() only set flags and launch the thread. The worker clears isOnline as it exits, which
 * lets a later start() run a new thread.
 */
package se.obvano.jfs.sandbox.candump;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.communication.fuelnetbridge.FuelNetBridgeHardwareLayer;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsgParser;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.throwable.InvalidArgumentException;

public abstract class CanDump {
    /** Usual logger instance variable (at top of class). */
    private static final Logging LOGGING = Logging.getInstance(new Object() {}.getClass().getEnclosingClass().getName());

    @NotNull
    private final CANBus canBus;
    @NotNull
    private final CANTransceiver canTransceiver;
    /**
     * Set by stop() and on interrupt, and checked by the worker between receives, so a stop takes
     * effect within about one receive timeout.
     */
    private volatile boolean stop;
    @NotNull
    private Thread worker;
    /**
     * True from start() until the worker finishes; it keeps start() from launching a second thread
     * while one runs.
     */
    private volatile boolean isOnline;


    public CanDump(final @NotNull CANBus canBus) {
        stop = true;
        isOnline = false;
        this.canBus = canBus;
        // One transceiver is opened here and shared by every worker thread this instance starts.
        canTransceiver = canBus.openMultiTransceiver();
        worker = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        worker();
                    }
                }
        );
        worker.setName("CanDump Thread");
        worker.setDaemon(true);
    }

    public synchronized void start() {
        stop = false;
        // A Thread can be started only once, so a worker that has exited is replaced by a new
        // one. While the worker runs, start() just clears stop.
        if(!isOnline) {
            isOnline = true;
            if (worker.getState() != Thread.State.NEW) {
                worker = new Thread(this::worker, worker.getName());
                worker.setDaemon(true);
            }
            worker.start();
        }
    }

    /**
     * Only sets the flag; the worker may still be inside a receive or handleMsg when this returns.
     */
    public synchronized void stop() {
        if(isOnline) {
            stop = true;
        }
    }

    /**
     * Called on the worker thread for each parsed message, one at a time, so a slow implementation
     * delays further receives.
     */
    public abstract void handleMsg(ModuleMsg msg);

    public void worker() {
        boolean inErrorState = false;

        try {

            while(!stop) {
                CanMessage canMsg = null;

                try {
                    // Waits up to 1000 ms; a null result is skipped and the loop checks stop
                    // again.
                    canMsg = canTransceiver.receive(1000L);
                    inErrorState = false;
                } catch(IOException e) {
                    // Only the first failure in a run of errors is logged, and a successful
                    // receive clears the flag so the next failure is logged again. The 25 ms sleep
                    // keeps a lasting error from spinning the loop.
                    if(!inErrorState) {
                        LOGGING.info("IOError when reading from CAN bus: " + e.getMessage(), "worker()");
                        inErrorState = true;
                    }
                    try {
                        Thread.sleep(25);
                    } catch(InterruptedException e1) {
                        LOGGING.warning("Worker thread was interrupted and will exit", "worker()");
                        Thread.currentThread().interrupt();
                        stop = true;
                    }
                }
                if (canMsg != null) {
                    try {
                        ModuleMsg msg = ModuleMsgParser.parse(canMsg);
                        handleMsg(msg);
                    } catch(InvalidArgumentException e) {
                        LOGGING.warning("Malformed CAN message received: " + e.getMessage(), "worker()", e);
                    }

                }
            }
        } catch(InterruptedException e) {
            // Reached when a call in the loop is interrupted; the interrupt status is restored
            // before the thread exits.
            LOGGING.warning("CanDump worker thread was interrupted and has exited", "worker()");
            Thread.currentThread().interrupt();
            stop = true;
        }
        // Cleared on every exit path so start() can create and run a fresh thread.
        isOnline = false;
    }

    public static void main(String[] args) throws InterruptedException {
        // The dump runs for 500 seconds; because the worker is a daemon thread, the program ends
        // when main returns.
        FuelNetBridgeHardwareLayer hardwareLayer = new FuelNetBridgeHardwareLayer("com24", 1024);
        CANBus canBus = hardwareLayer.getCANBus();
        canBus.start();
        CanDump canDump = new CanDump(canBus) {
            final DateFormat formatter = new SimpleDateFormat("yyMMdd HH:mm:ss.SSS");

            @Override
            public void handleMsg(final ModuleMsg msg) {
                Date date = new Date();
                System.out.println(formatter.format(date) + "-> " + msg);
            }
        };
        canDump.start();
        Thread.sleep(500000);
    }

}
