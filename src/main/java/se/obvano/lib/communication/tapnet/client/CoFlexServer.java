package se.obvano.lib.communication.tapnet.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;

/**
 * Accepts CoFlex clients on a TCP port for a router: what a client sends goes to the router's
 * receivers, and the router sends to its clients when it has no default route.
 */
public class CoFlexServer
{
	private static final Logging LOGGING = Logging.getInstance(CoFlexServer.class.getName());

	private final @NotNull ServerSocket serverSocket;

	/**
	 * Binds the port (0 = any free port) and starts accepting.
	 */
	public CoFlexServer(final @NotNull CoFlexRouter router, final @NotNull String name, final @NotNull InetAddress bindAddress, final int port)
			throws IOException
	{
		serverSocket = new ServerSocket(port, 50, bindAddress);
		LOGGING.info(name + ": listening on " + serverSocket.getLocalSocketAddress(), "CoFlexServer()");
		final Thread acceptor = new Thread(() -> {
			while (true)
			{
				final Socket socket;
				try
				{
					socket = serverSocket.accept();
				}
				catch (IOException e)
				{
					LOGGING.error(name + ": accept failed: " + e.getMessage(), "accept()");
					return;
				}
				try
				{
					final CoFlexConnection client = new CoFlexConnection(socket, name, router::receive, router::removeClient);
					LOGGING.info("Client connected: " + client, "accept()");
					router.addClient(client);
					client.start();
				}
				catch (IOException e)
				{
					LOGGING.warning(name + ": client dropped: " + e.getMessage(), "accept()");
				}
			}
		}, "CoFlexServer " + name);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}
}
