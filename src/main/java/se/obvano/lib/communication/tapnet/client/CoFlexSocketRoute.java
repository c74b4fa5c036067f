package se.obvano.lib.communication.tapnet.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * A TCP client route to a CoFlex server. A send connects first when there is no connection.
 * A route that keeps connected also connects as soon as its router starts it and connects again
 * each second after a loss, so messages from the server arrive without sending first.
 */
public class CoFlexSocketRoute
{
	private static final Logging LOGGING = Logging.getInstance(CoFlexSocketRoute.class.getName());
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int RECONNECT_MS = 1000;

	private final @NotNull String name;
	private final @NotNull InetSocketAddress address;
	private final boolean keepConnected;
	private final @NotNull SocketFactory socketFactory;
	private @NotNull Consumer<CoFlexMsg> sink = msg -> { };
	private volatile @Nullable CoFlexConnection connection;
	private volatile boolean closed;
	private boolean failing;

	public CoFlexSocketRoute(final @NotNull String name, final @NotNull InetSocketAddress address, final boolean keepConnected)
	{
		this(name, address, keepConnected, SocketFactory.getDefault());
	}

	CoFlexSocketRoute(final @NotNull String name, final @NotNull InetSocketAddress address, final boolean keepConnected,
	                  final @NotNull SocketFactory socketFactory)
	{
		this.name = name;
		this.address = address;
		this.keepConnected = keepConnected;
		this.socketFactory = socketFactory;
	}

	/**
	 * Called by the router: incoming messages go to the sink.
	 */
	synchronized void open(final @NotNull Consumer<CoFlexMsg> sink)
	{
		this.sink = sink;
		if (keepConnected)
		{
			final Thread keeper = new Thread(this::keepConnected, "CoFlexSocketRoute " + name);
			keeper.setDaemon(true);
			keeper.start();
		}
	}

	private void keepConnected()
	{
		while (!closed)
		{
			try
			{
				connect();
			}
			catch (IOException e)
			{
				// logged by connect(); tried again below
			}
			try
			{
				Thread.sleep(RECONNECT_MS);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public boolean isConnected()
	{
		final CoFlexConnection c = connection;
		return c != null && c.isOpen();
	}

	/**
	 * Stops the route and drops its connection.
	 */
	void close()
	{
		closed = true;
		final CoFlexConnection c = connection;
		if (c != null)
		{
			c.close();
		}
	}

	private synchronized @NotNull CoFlexConnection connect() throws IOException
	{
		CoFlexConnection c = connection;
		if (c != null && c.isOpen())
		{
			return c;
		}
		if (closed)
		{
			throw new IOException("route closed");
		}
		final Socket socket = socketFactory.createSocket();
		try
		{
			socket.connect(address, CONNECT_TIMEOUT_MS);
			c = new CoFlexConnection(socket, name, sink, lost -> LOGGING.info(name + ": disconnected from " + address, "connect()"));
			connected(c);
		}
		catch (IOException e)
		{
			socket.close();
			if (!failing)
			{
				LOGGING.info(name + ": can't connect to " + address + ": " + e.getMessage(), "connect()");
			}
			failing = true;
			throw e;
		}
		failing = false;
		c.start();
		connection = c;
		if (closed)
		{
			c.close();
		}
		LOGGING.info(name + ": connected to " + address, "connect()");
		return c;
	}

	/**
	 * Called on each new connection before it is used; a route may send its greeting here.
	 */
	void connected(final @NotNull CoFlexConnection c) throws IOException
	{
	}

	/**
	 * Sends the message; NotConnectedException when no connection can be made.
	 */
	void send(final @NotNull CoFlexMsg msg) throws IOException, NotConnectedException
	{
		final CoFlexConnection c;
		try
		{
			c = connect();
		}
		catch (IOException e)
		{
			throw new NotConnectedException(name + ": not connected to " + address + " (" + e.getMessage() + ")");
		}
		c.send(msg);
	}
}
