/*
 * A single process-wide instance that keeps listeners per channel name and calls them
 * synchronously, in the order they were added. A channel exists from its first listener on, and no
 * method removes listeners.
 */
package se.obvano.lib.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;

/**
 * Named event channels within the process: an event sent on a channel is handed, on the
 * sender's thread, to each listener of that channel.
 */
public final class EventSystem
{
	private static final Logging LOGGING = Logging.getInstance(EventSystem.class.getName());
	private static final EventSystem INSTANCE = new EventSystem();

	private final Map<String, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

	private EventSystem()
	{
	}

	public static @NotNull EventSystem getInstance()
	{
		return INSTANCE;
	}

	public void addListener(final @NotNull String channel, final @NotNull Consumer<Object> listener)
	{
		// computeIfAbsent creates a channel's list atomically, so two threads adding the first
		// listeners lose neither. The copy-on-write list lets sendEvent iterate while listeners
		// are being added.
		listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void sendEvent(final @NotNull Object event, final @NotNull String channel)
	{
		// A channel with no listeners gets the empty list, so the event is dropped.
		for (final Consumer<Object> listener : listeners.getOrDefault(channel, List.of()))
		{
			try
			{
				listener.accept(event);
			}
			catch (RuntimeException e)
			{
				// A failing listener is logged and the rest still receive the event.
				LOGGING.error("Listener on " + channel + " failed on " + event, "sendEvent()", e);
			}
		}
	}
}
