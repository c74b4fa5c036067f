package se.obvano.jfs.hwbase.can;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;

/**
 * A CAN bus and the transceivers opened on it. A subclass connects to the device, puts the frames
 * sent by the transceivers onto it ({@link #transmit}) and hands the frames it reads from it to
 * {@link #deliver}. The bus starts on {@link #start()} or on first use; after a failed start it is
 * tried again at most once a second.
 */
public abstract class CANBus
{
	private static final Logging LOGGING = Logging.getInstance(CANBus.class.getName());
	private static final long RETRY_MS = 1000L;

	private final List<CANTransceiver> transceivers = new CopyOnWriteArrayList<>();
	private final int bufferSize;
	private volatile boolean started;
	private long lastFailedStart;
	private boolean failureLogged;

	/**
	 * @param bufferSize the number of received frames each transceiver queues at most
	 */
	protected CANBus(final int bufferSize)
	{
		if (bufferSize < 1)
		{
			throw new IllegalArgumentException("Bad CAN buffer size: " + bufferSize);
		}
		this.bufferSize = bufferSize;
	}

	/**
	 * Connects the bus to its device; a failure is logged and leaves the bus unavailable.
	 */
	public synchronized void start()
	{
		final long now = System.currentTimeMillis();
		if (started || now - lastFailedStart < RETRY_MS)
		{
			return;
		}
		try
		{
			connect();
			started = true;
			failureLogged = false;
			LOGGING.info("CAN bus started", "start()");
		}
		catch (IOException e)
		{
			lastFailedStart = now;
			if (!failureLogged)
			{
				failureLogged = true;
				LOGGING.warning("CAN bus not available: " + e.getMessage(), "start()");
			}
		}
	}

	/**
	 * Returns whether the bus is connected to its device, starting it if needed.
	 */
	public boolean isAvailable()
	{
		start();
		return started;
	}

	/**
	 * Opens a transceiver that gets the frames meant for the FNS (from the modules).
	 */
	public @NotNull CANTransceiver openFNSTransceiver()
	{
		return add(new CANTransceiver(this, false));
	}

	/**
	 * Opens a transceiver that gets every frame on the bus.
	 */
	public @NotNull CANTransceiver openMultiTransceiver()
	{
		return add(new CANTransceiver(this, true));
	}

	/**
	 * Connects to the device (and starts reading from it).
	 */
	protected abstract void connect() throws IOException;

	/**
	 * Puts a frame sent by a transceiver of this bus onto the device, and hands it to the other
	 * transceivers of the bus where the device does not.
	 */
	protected abstract void transmit(@NotNull CANTransceiver from, @NotNull CanMessage msg) throws IOException;

	/**
	 * Hands a frame to every transceiver that takes it, except the one that sent it (null for a
	 * frame read from the device).
	 */
	protected final void deliver(final @Nullable CANTransceiver from, final @NotNull CanMessage msg)
	{
		for (final CANTransceiver transceiver : transceivers)
		{
			if (transceiver != from && transceiver.accepts(msg))
			{
				transceiver.put(msg);
			}
		}
	}

	/**
	 * Marks the bus as lost (the device went away); the next use starts it again.
	 */
	protected final void lost(final @NotNull String reason)
	{
		synchronized (this)
		{
			started = false;
		}
		LOGGING.warning("CAN bus lost: " + reason, "lost()");
	}

	void ensureStarted() throws IOException
	{
		if (!started)
		{
			start();
			if (!started)
			{
				throw new IOException("CAN bus not available");
			}
		}
	}

	void send(final @NotNull CANTransceiver from, final @NotNull CanMessage msg) throws IOException
	{
		ensureStarted();
		transmit(from, msg);
	}

	void remove(final @NotNull CANTransceiver transceiver)
	{
		transceivers.remove(transceiver);
	}

	int getBufferSize()
	{
		return bufferSize;
	}

	private @NotNull CANTransceiver add(final @NotNull CANTransceiver transceiver)
	{
		transceivers.add(transceiver);
		return transceiver;
	}
}
