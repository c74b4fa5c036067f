/*
 * Listens on a CAN bus, parses each received frame into a module message and passes it to the
 * abstract handleMsg. The command-line entry point supplies a handler that scans one module port's
 * inbound data for a byte after 0xFE that is neither 0xFE nor 0xFF. On such a byte it sends an
 * address pulse and briefly switches module power and the status LED on. The constructor opens a
 * transceiver and prepares a daemon thread but starts nothing; start() launches the worker loop
 * and stop() sets a flag the loop checks between receives. The worker clears isOnline when it
 * exits, so a later start() can launch a fresh thread; both flags are volatile because the
 * caller's thread and the worker both write them.
 */
package se.obvano.jfs.sandbox.cantools;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsgParser;
import se.obvano.jfs.fuelnet.modules.msg.MsgType;
import se.obvano.jfs.fuelnet.modules.msg.PortData;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.system.ExitCode;
import se.obvano.lib.throwable.InvalidArgumentException;

public abstract class PulseOnPumpAck {
    /**
     * The logger is named after the enclosing class of an anonymous Object subclass, which is
     * PulseOnPumpAck's fully qualified name.
     */
    private static final Logging LOGGING = Logging.getInstance(new Object() {}.getClass().getEnclosingClass().getName());

    @NotNull
    private final CANBus canBus;
    @NotNull
    private final CANTransceiver canTransceiver;

    /**
     * True while no worker should run: the constructor sets it, start() clears it, and the worker
     * loop ends once it reads true.
     */
    private volatile boolean stop;
    @NotNull
    private Thread worker;
    /**
     * True from the moment start() launches a thread until the worker returns; start() launches a
     * thread only while this is false.
     */
    private volatile boolean isOnline;

    public PulseOnPumpAck(@NotNull CANBus canBus) {
        stop = true;
        isOnline = false;
        this.canBus = canBus;
        // One transceiver is opened per instance and reused by each worker thread that start()
        // launches in turn.
        canTransceiver = canBus.openMultiTransceiver();
        worker = new Thread(new Runnable() {
            public void run() {
                PulseOnPumpAck.this.worker();
            }
        });
        worker.setName("PulseOnPumpAck Thread");
        // As a daemon, a running worker does not by itself keep the JVM alive.
        worker.setDaemon(true);
    }

    public synchronized void start() {
        stop = false;
        // The thread is launched only when isOnline is false, a new one once the worker has
        // exited; while it runs, start() only clears the stop flag.
        if (!isOnline) {
            isOnline = true;
            // A Thread can be started only once, so a thread that has already run is replaced by a
            // new one with the same name that runs worker().
            if (worker.getState() != Thread.State.NEW) {
                worker = new Thread(this::worker, worker.getName());
                worker.setDaemon(true);
            }
            worker.start();
        }
    }

    /**
     * Asks the worker thread to stop.
     * <p>
     * This stop request is not immediate, the worker exits after its current receive.
     */
    public synchronized void stop() {
        if (isOnline) {
            // With no worker online, stop() changes nothing.
            stop = true;
        }
    }


    public abstract void handleMsg(ModuleMsg msg);

    /**
     * Receives with a 1000 ms timeout, so a stop request is seen within about a second on an idle
     * bus. After a run of IOExceptions, only the first is logged; each failure sleeps 25 ms before
     * retrying, and a successful receive resets the logging. handleMsg runs on this thread, so a
     * slow handler delays reception.
     */
    public void worker() {
        boolean inErrorState = false;
        try {
            while (!stop) {
                CanMessage canMsg = null;
                try {
                    canMsg = canTransceiver.receive(1000);
                    inErrorState = false;
                } catch (IOException e) {
                    if (!inErrorState) {
                        LOGGING.info("IOError when reading from CAN bus: " + e.getMessage(), "worker()");
                        inErrorState = true;
                    }
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e1) {
                        LOGGING.warning("Worker thread was interrupted and will exit", "worker()");
                        // Restores the interrupt flag and sets stop, so the loop ends after this
                        // pass.
                        Thread.currentThread().interrupt();
                        stop = true;
                    }
                }
                // canMsg stays null after an IOException, and a null result from receive is
                // skipped too.
                if (canMsg != null) {
                    try {
                        ModuleMsg msg = ModuleMsgParser.parse(canMsg);
                        handleMsg(msg);
                    } catch (InvalidArgumentException e) {
                        // A frame that fails to parse is logged and dropped, and the loop goes on.
                        LOGGING.warning("Malformed CAN message received" + e.getMessage(), "worker()", e);
                    }
                }
            }
        } catch (InterruptedException e) {
            LOGGING.warning("CanDump worker thread was interrupted and has exited", "worker()");
            Thread.currentThread().interrupt();
            stop = true;
        }

        // Cleared when the loop ends by the stop flag or by interrupt, so a later start() launches
        // a new thread.
        isOnline = false;
    }


    /**
     * Watches the data from one module port and sends an address pulse when a bad pump ACK is seen.
     *
     * @param args Command line arguments: module number and port number
     * @throws InterruptedException
     */
    public static void main(String[] args) throws InterruptedException {
        // With fewer than two arguments, the usage line is printed and the process exits; a
        // non-numeric argument makes parseInt throw.
        if (args.length < 2) {
            System.out.println("use java -jar pulseonpumpack module_nr port_nr");
            System.exit(ExitCode.INVALID_ARGUMENT.getCode());
        }
        final int modNr = Integer.parseInt(args[0]);
        final int portNr = Integer.parseInt(args[1]);

        System.out.println("Scanning on module: " + modNr + ", port: " + portNr);

        Logging.setAllLogLevels(LogLevel.INFO);

        FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform();
        CANBus canBus = hwPlatform.getCanBus();
        canBus.start();

        PulseOnPumpAck canDump = new PulseOnPumpAck(canBus) {
            final DateFormat formatter = new SimpleDateFormat("yyMMdd HH:mm:ss.SSS");
            // Kept across data bytes and across messages, so an 0xFE at the end of one frame is
            // checked against the first byte of the next.
            boolean lastTokenWasFE = false;

            @Override
            public void handleMsg(ModuleMsg msg) {
                // Only server-bound messages from the chosen module and port are scanned, but
                // every message, matched or not, is printed below.
                if (msg.isToServer() && msg.getModuleNumber() == modNr && msg.getPortNumber() == portNr) {
                    if (msg.getMsgType() == MsgType.DATA) {
                        PortData dataMsg = (PortData) msg;
                        byte[] data = dataMsg.getData();
                        for (byte token : data) {
                            // Example: for data FE 01, FE sets the flag, then 01 is neither FE nor
                            // FF and triggers the pulse. FE FE or FE FF clears the flag without a
                            // pulse, and in FE FE the second FE does not start a new pair.
                            if (lastTokenWasFE) {
                                lastTokenWasFE = false;
                                if ((token != ((byte) 0xfe)) && (token != ((byte) 0xff))) {
                                    System.out.println("!!!!!!!!!!!!!!!!!!!!!! BAD PUMP ACK !!!!!!!!!!!!!!!!!!!!!!!!");
                                    try {
                                        // Sent synchronously on the worker thread; if it fails,
                                        // only a line is printed and the power pulse below still
                                        // runs.
                                        hwPlatform.sendAddressPulse();
                                    } catch (IOException e) {
                                        System.out.println("**************Failed to send address pulse! **********");
                                    }

                                    // Run a pulse on ACK in a separate thread to stop
                                    // blocking processing of incoming messages
                                    Utils.fork("Pulse on ACK", new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                // Power and LED stay on for 100 ms. Any IOException
                                                // or interrupt is swallowed, ending the sequence at
                                                // the step that failed.
                                                hwPlatform.setModulePowerOn();
                                                hwPlatform.setStatusLedOn();
                                                Thread.sleep(100);
                                                hwPlatform.setStatusLedOff();
                                                hwPlatform.setModulePowerOff();
                                            } catch (IOException | InterruptedException e) {
                                            }
                                        }
                                    });
                                }
                            } else {
                                if (token == ((byte) 0xfe)) {
                                    lastTokenWasFE = true;
                                }
                            }
                        }
                    }
                }

                Date date = new Date();
                // formatter is used only from the worker thread that calls handleMsg.
                System.out.println(formatter.format(date) + "-> " + msg);
            }
        };
        canDump.start();

        // 24 * 60 * 60 * 1000 = 86,400,000 ms. The worker is a daemon, so it alone does not keep
        // the process running after this sleep.
        Thread.sleep(24 * 60 * 60 * 1000);
    }
}
