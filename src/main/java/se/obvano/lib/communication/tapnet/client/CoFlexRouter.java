package se.obvano.lib.communication.tapnet.client;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * Routes CoFlex messages. Incoming ones (from the default route or from the clients of a
 * {@link CoFlexServer}) are queued and handed, on the router's own thread, to every registered
 * receiver that accepts them. Outgoing ones go on the default route when there is one, else to
 * every connected client.
 */
public class CoFlexRouter implements CoFlexComLink
{
	private static final Logging LOGGING = Logging.getInstance(CoFlexRouter.class.getName());

	private final @NotNull String name;
	private final @NotNull BlockingQueue<CoFlexMsg> incoming;
	private final List<CoFlexReceiver> receivers = new CopyOnWriteArrayList<>();
	private final List<CoFlexConnection> clients = new CopyOnWriteArrayList<>();
	private volatile @Nullable CoFlexSocketRoute defaultRoute;

	public CoFlexRouter(final @NotNull String name)
	{
		this(name, 100);
	}

	/**
	 * @param queueSize incoming messages that may wait for the receivers; more are dropped
	 */
	public CoFlexRouter(final @NotNull String name, final int queueSize)
	{
		this.name = name;
		incoming = new ArrayBlockingQueue<>(queueSize);
		final Thread dispatcher = new Thread(this::dispatch, "CoFlexRouter " + name);
		dispatcher.setDaemon(true);
		dispatcher.start();
	}

	public void registerReceiver(final @NotNull CoFlexReceiver receiver)
	{
		receivers.add(receiver);
	}

	/**
	 * Registers the receiver for the incoming messages and returns a link that sends through
	 * this router.
	 */
	public @NotNull CoFlexComLink reserveComLink(final @NotNull String linkName, final @NotNull CoFlexReceiver receiver)
	{
		LOGGING.debug(name + ": link " + linkName + " reserved for " + receiver.getLabel(), "reserveComLink()");
		registerReceiver(receiver);
		return this::sendRequest;
	}

	/**
	 * Makes the route the one outgoing messages take and starts it; a previous route is closed.
	 */
	public void setDefaultRoute(final @NotNull CoFlexSocketRoute route)
	{
		final CoFlexSocketRoute old = defaultRoute;
		defaultRoute = route;
		if (old != null)
		{
			old.close();
		}
		route.open(this::receive);
	}

	@Override
	public void sendRequest(final @NotNull CoFlexMsg msg) throws IOException, NotConnectedException
	{
		final CoFlexSocketRoute route = defaultRoute;
		if (route != null)
		{
			route.send(msg);
			return;
		}
		if (clients.isEmpty())
		{
			throw new NotConnectedException(name + ": no route and no client to send to");
		}
		IOException failure = null;
		int sent = 0;
		for (final CoFlexConnection client : clients)
		{
			try
			{
				client.send(msg);
				sent++;
			}
			catch (IOException e)
			{
				failure = e;
			}
		}
		if (sent == 0 && failure != null)
		{
			throw failure;
		}
	}

	void receive(final @NotNull CoFlexMsg msg)
	{
		if (!incoming.offer(msg))
		{
			LOGGING.warning(name + ": queue full, message dropped: " + msg, "receive()");
		}
	}

	void addClient(final @NotNull CoFlexConnection client)
	{
		clients.add(client);
	}

	void removeClient(final @NotNull CoFlexConnection client)
	{
		clients.remove(client);
	}

	private void dispatch()
	{
		while (true)
		{
			final CoFlexMsg msg;
			try
			{
				msg = incoming.take();
			}
			catch (InterruptedException e)
			{
				return;
			}
			boolean taken = false;
			for (final CoFlexReceiver receiver : receivers)
			{
				try
				{
					if (receiver.isAccepting(msg))
					{
						taken = true;
						receiver.handleMessage(msg);
					}
				}
				catch (RuntimeException e)
				{
					LOGGING.error(name + ": receiver " + receiver.getLabel() + " failed on " + msg, "dispatch()", e);
				}
			}
			if (!taken)
			{
				LOGGING.debug(name + ": no receiver for " + msg, "dispatch()");
			}
		}
	}
}
