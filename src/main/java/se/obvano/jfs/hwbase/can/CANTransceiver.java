package se.obvano.jfs.hwbase.can;

import java.io.IOException;
import java.util.ArrayDeque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;

/**
 * One party on a {@link CANBus}: sends frames onto the bus and queues the frames it gets from it.
 * An FNS transceiver gets the frames meant for the FNS (from the modules); a multi transceiver
 * gets every frame. No transceiver gets the frames it sent itself. When the queue is full the
 * oldest frame is dropped.
 */
public final class CANTransceiver
{
	private static final Logging LOGGING = Logging.getInstance(CANTransceiver.class.getName());

	private final @NotNull CANBus bus;
	private final boolean multi;
	private final @NotNull ArrayDeque<CanMessage> queue = new ArrayDeque<>();
	private boolean closed;
	private long dropped;

	CANTransceiver(final @NotNull CANBus bus, final boolean multi)
	{
		this.bus = bus;
		this.multi = multi;
	}

	/**
	 * Sends the frame onto the bus, starting the bus first if needed.
	 */
	public void send(final @NotNull CanMessage msg) throws IOException
	{
		if (isClosed())
		{
			throw new IOException("CAN transceiver is closed");
		}
		bus.send(this, msg);
	}

	/**
	 * Waits up to timeoutMs for a frame and returns it, or null when none came in that time.
	 *
	 * @throws IOException when the transceiver is closed or the bus is not available
	 */
	public @Nullable CanMessage receive(final long timeoutMs) throws IOException, InterruptedException
	{
		bus.ensureStarted();
		final long end = System.currentTimeMillis() + timeoutMs;
		synchronized (this)
		{
			while (queue.isEmpty() && !closed)
			{
				final long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					return null;
				}
				wait(left);
			}
			if (closed)
			{
				throw new IOException("CAN transceiver is closed");
			}
			return queue.poll();
		}
	}

	/**
	 * Takes the transceiver off the bus; a receive waiting on it ends with an IOException.
	 */
	public void close()
	{
		bus.remove(this);
		synchronized (this)
		{
			closed = true;
			queue.clear();
			notifyAll();
		}
	}

	/**
	 * Returns whether this transceiver gets the frame.
	 */
	boolean accepts(final @NotNull CanMessage msg)
	{
		return multi || !msg.getCanId().isFromFns();
	}

	synchronized void put(final @NotNull CanMessage msg)
	{
		if (queue.size() >= bus.getBufferSize())
		{
			queue.poll();
			if (dropped++ % 100 == 0)
			{
				LOGGING.warning("Receive buffer full, " + dropped + " frame(s) dropped", "put()");
			}
		}
		queue.add(msg);
		notifyAll();
	}

	private synchronized boolean isClosed()
	{
		return closed;
	}
}
