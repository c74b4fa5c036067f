package se.obvano.lib.communication.tapnet.reporter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.tapnet.client.TapNetRouter;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * Reports states to TapNet. Each report has a key (what it is about); only the latest report of
 * a key is kept. A report is sent once when it changes and again with all others every report
 * interval; a report that can't be sent waits for the retry interval. The TapNet link is checked
 * every link check interval and its changes go to the link listeners.
 */
public class TapNetReporter
{
	private static final Logging LOGGING = Logging.getInstance(TapNetReporter.class.getName());

	private final int reportIntervalMs;
	private final int retryIntervalMs;
	private final int linkCheckIntervalMs;
	private final Map<String, CoFlexTag> latest = new LinkedHashMap<>();
	private final Set<String> pending = new LinkedHashSet<>();
	private final List<Consumer<Boolean>> linkListeners = new CopyOnWriteArrayList<>();
	private @Nullable Boolean linkUp;

	public TapNetReporter(final int reportIntervalMs, final int retryIntervalMs, final int linkCheckIntervalMs)
	{
		this.reportIntervalMs = reportIntervalMs;
		this.retryIntervalMs = retryIntervalMs;
		this.linkCheckIntervalMs = linkCheckIntervalMs;
	}

	/**
	 * Starts reporting through the router.
	 */
	public void start(final @NotNull TapNetRouter router)
	{
		final Thread thread = new Thread(() -> run(router), "TapNetReporter");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Replaces the report of the key; the tag is sent as the root's child.
	 */
	public synchronized void report(final @NotNull String key, final @NotNull CoFlexTag tag)
	{
		latest.put(key, tag);
		pending.add(key);
		notifyAll();
	}

	/**
	 * Adds a listener of the TapNet link state (true = connected). A known state is passed to it
	 * at once.
	 */
	public synchronized void addLinkListener(final @NotNull Consumer<Boolean> listener)
	{
		linkListeners.add(listener);
		if (linkUp != null)
		{
			listener.accept(linkUp);
		}
	}

	private void run(final @NotNull TapNetRouter router)
	{
		long nextReportAll = System.currentTimeMillis() + reportIntervalMs;
		long nextTry = 0;
		long nextLinkCheck = 0;
		while (true)
		{
			final long now = System.currentTimeMillis();
			if (now >= nextLinkCheck)
			{
				checkLink(router.isConnected());
				nextLinkCheck = now + linkCheckIntervalMs;
			}
			if (now >= nextReportAll)
			{
				synchronized (this)
				{
					pending.addAll(latest.keySet());
				}
				nextReportAll = now + reportIntervalMs;
			}
			if (now >= nextTry && !sendPending(router))
			{
				nextTry = now + retryIntervalMs;
			}
			synchronized (this)
			{
				long wake = Math.min(nextLinkCheck, nextReportAll);
				if (!pending.isEmpty())
				{
					wake = Math.min(wake, nextTry);
				}
				final long waitMs = wake - System.currentTimeMillis();
				if (waitMs > 0)
				{
					try
					{
						wait(waitMs);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}
	}

	private synchronized void checkLink(final boolean up)
	{
		if (linkUp == null || linkUp != up)
		{
			linkUp = up;
			LOGGING.info("TapNet link " + (up ? "up" : "down"), "checkLink()");
			for (final Consumer<Boolean> listener : linkListeners)
			{
				listener.accept(up);
			}
		}
	}

	/**
	 * Sends the pending reports in order; false when one could not be sent (it stays pending).
	 */
	private boolean sendPending(final @NotNull TapNetRouter router)
	{
		while (true)
		{
			final String key;
			final CoFlexTag tag;
			synchronized (this)
			{
				if (pending.isEmpty())
				{
					return true;
				}
				key = pending.iterator().next();
				tag = latest.get(key);
			}
			final CoFlexMsg msg = CoFlexMsg.createMsg();
			msg.getRootTag().addTag(tag);
			try
			{
				router.sendRequest(msg);
			}
			catch (IOException | NotConnectedException e)
			{
				LOGGING.warning("Report " + key + " not sent: " + e.getMessage(), "sendPending()");
				return false;
			}
			synchronized (this)
			{
				if (latest.get(key) == tag)
				{
					pending.remove(key);
				}
			}
		}
	}
}
