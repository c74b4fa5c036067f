/*
 * Relays bytes both ways between two already-connected sockets, one reached over TLS and one
 * plain. start() forks two threads that each run worker() with the sockets swapped. Each copies
 * from one socket's input stream to the other's output stream in chunks of up to 1024 bytes. The
 * threads share the stop flag: whichever finishes first, by end of stream or an IOException, sets
 * it and closes both sockets. Closing the sockets also ends the other thread's blocking read with
 * an exception.
 */
package se.obvano.jfs.sandbox.cryptest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.fnslogging.FuelNetLogging;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;

public class TLSForwarder {
    private static final Logging LOGGING = FuelNetLogging.getInstance(new Object() {
    }.getClass().getEnclosingClass().getName());

    @NotNull
    private final Socket tlsSocket;
    @NotNull
    private final Socket plainSocket;
    private boolean stop;
    private boolean stopped;

    /**
     * Constructor
     *
     * @param tlsSocket   The socket to/from client
     * @param plainSocket The socket to/from server
     */
    public TLSForwarder(@NotNull Socket tlsSocket, @NotNull Socket plainSocket) {
        stop = false;
        stopped = true;
        this.tlsSocket = tlsSocket;
        this.plainSocket = plainSocket;

        SocketAddress remoteAddress = plainSocket.getRemoteSocketAddress();
        System.out.println(remoteAddress.toString());
    }

    /**
     * Start this forwarder
     */
    public void start() {
        Runnable clientForwarder = new Runnable() {
            @Override
            public void run() {
            TLSForwarder.this.worker(tlsSocket, plainSocket);
            }
        };

        // Each direction gets its own thread, so a read blocked on one side does not stall the
        // other.
        Utils.fork("ClientForwarder", clientForwarder);

        Runnable serverForwarder = new Runnable() {
            @Override
            public void run() {
            TLSForwarder.this.worker(plainSocket, tlsSocket);
            }
        };

        Utils.fork("ServerForwarder", serverForwarder);
    }

    /**
     * The worker thread doing the actual forwarding
     *
     * @param sourceSocket The originating socket, where to read data from
     * @param destSocket   The destination socket to where the data is forwarded
     */
    private void worker(@NotNull Socket sourceSocket, @NotNull Socket destSocket) {
        // A new buffer on each call, so the two threads never share one.
        byte[] buffer = new byte[1024];
        InputStream in = null;
        OutputStream out = null;

        try {
            in = sourceSocket.getInputStream();
            out = destSocket.getOutputStream();

            // stop is checked only between reads; a thread blocked in read leaves the loop when
            // the other thread closes its socket, not because of the flag.
            while (!stop) {
                // Blocks until at least one byte arrives or the stream ends; only the filled bytes
                // are written, e.g. a 300-byte read sends buffer[0..299].
                int bytesRead = in.read(buffer);
                // End of stream, the peer has closed the connection
                if (bytesRead < 0) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }

        } catch (IOException e) {
            LOGGING.error("Uncaught exception in worker thread (will exit): " + e.getMessage(), "worker()", e);
        }
        // Set on each exit from the loop, so the thread for the other direction stops after its
        // current read.
        stop = true;

	if (in != null) {
            try {
                in.close();
	    } catch (IOException e) {
                LOGGING.warning("Failed to close input stream: " + e.getMessage(), "worker()", e);
            }
	}

        if (out != null) {
            try {
                out.close();
	    } catch (IOException e) {
                LOGGING.warning("Failed to close output stream: " + e.getMessage(), "worker()", e);
            }
	}

        // Both threads reach this point, so each socket is closed by both; a close failure is only
        // logged and the rest of the cleanup still runs.
        try {
            plainSocket.close();
        } catch (IOException e) {
            LOGGING.warning("Failed to close plain socket : " + e.getMessage(), "worker()", e);
        }

        try {
            tlsSocket.close();
        } catch (IOException e) {
            LOGGING.warning("Failed to close tls socket : " + e.getMessage(), "worker()", e);
        }
        LOGGING.info("Worker thread terminated", "worker()");
    }

}
