package se.obvano.jfs.sandbox.cryptest;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocketFactory;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.fnslogging.FuelNetLogging;
import se.obvano.jfs.lib.logging.Logging;

/**
 * Test server that accepts TLS connections and forwards each of them as a plain TCP connection
 * to a destination server.
 * <p>
 * Extensive TLS debugging is enabled through the javax.net.debug property (-Djavax.net.debug=all).
 */
public class TLSPortForwardServer {
    private static final Logging LOGGING = FuelNetLogging.getInstance(new Object() {
    }.getClass().getEnclosingClass().getName());

    // The ServerSocket we'll listen on
    private ServerSocket serverSocket;

    private boolean stop;

    private boolean stopped;

    @NotNull
    private final Thread serverThread;

    /**
     * Constructor
     *
     * @param serverAddress The address of the server
     * @param serverPort Server socket port
     * @param destAddress Address of destination server
     * @param destPort Port of destination server
     * @param serverSocketBacklog number of waiting connections
     */
    public TLSPortForwardServer(@NotNull InetAddress serverAddress, int serverPort, @NotNull InetAddress destAddress, int destPort,
                                int serverSocketBacklog) {
        super();
        stop = false;
        stopped = true;
        // The listener and the accept loop run on this thread, so the constructor never binds a
        // port.
        serverThread = new Thread(() -> {

            try {
                stopped = false;
                SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                // Listens on serverAddress with the given backlog, using the default SSL context.
                serverSocket = ssf.createServerSocket(serverPort, serverSocketBacklog, serverAddress);

                while (!stop) {
                    // accept blocks. After stop() closes the socket, accept throws and the thread
                    // leaves through the catch below.
                    Socket clientConnection = serverSocket.accept();
                    if (clientConnection != null) {
                        // destSocket is the new plain outbound connection, one per accepted client.
                        // A client whose destination can't be reached is closed, and the server goes
                        // on accepting.
                        try {
                            Socket destSocket = new Socket(destAddress, destPort);
                            new TLSForwarder(clientConnection, destSocket).start();
                        } catch (IOException e) {
                            LOGGING.warning("Failed to connect to destination: " + e.getMessage(), "start()", e);
                            clientConnection.close();
                        }
                    }
                }
            } catch (Exception e) {
                LOGGING.warning("Unhandled exception caught in server thread: " + e.getMessage(), "start()", e);
                throw new RuntimeException(e);
            }
            // Reached only when the loop ends with stop set between accepts.
            stopped = true;
        });
        // Daemon thread, so main joins it to keep the process alive.
        serverThread.setDaemon(true);
        serverThread.setName("TLSPortForwardServerMainThread");
    }


    /**
     * This starts the main thread that first listens to incoming connections and then spawns
     * forwarder threads.
     */
    public void start() {
        serverThread.start();
    }

    public void stop() {
        stop = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            LOGGING.warning("Failed to close server socket : " + e.getMessage(), "stop()", e);
        }
    }

    /**
     * Main method.
     *
     * <p>Uses the key store ./server.pkcs12 in the working directory.
     *
     * @param args the command line arguments (not used)
     */
    public static void main(String[] args) {

        // These properties must be set before SSLServerSocketFactory.getDefault() first builds the
        // default SSL context, which reads them.
        String keyStore = new File("./server.pkcs12").getAbsolutePath();
        System.setProperty("javax.net.ssl.keyStore", keyStore);
        System.setProperty("javax.net.ssl.keyStorePassword", "password");
        System.setProperty("javax.net.debug", "all");
        TLSPortForwardServer forwarder = null;
        try {
            final InetAddress serverAddress = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
            final int serverPort = 2090;
            // The destination is set by tlsforward.destHost and tlsforward.destPort.
            final InetAddress destAddress = InetAddress.getByName(System.getProperty("tlsforward.destHost", "203.0.113.1"));
            final int destPort = Integer.getInteger("tlsforward.destPort", 2090);
            final int serverBacklog = 25;
            forwarder = new TLSPortForwardServer(serverAddress, serverPort, destAddress, destPort, serverBacklog);
            forwarder.start();

        } catch (UnknownHostException e) {
            LOGGING.error("Unknown host: (" + e.getMessage() + ")", "main()", e);
            System.err.println(e.getMessage());
        }

        try {
            // Blocks until the server thread ends.
            forwarder.serverThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }
}
