package se.obvano.lib.communication.ifsflon;

import java.io.IOException;
import java.util.ArrayDeque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbAddress;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbEntrySet;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * An IFSF device on LON, as the controller sees it: online while its heartbeats arrive (one at
 * most the setting ifsflon.heartbeatTimeoutMs, default 30000, ago), read through requests, and
 * the unsolicited messages it sent waiting to be taken.
 */
public final class IfsfLonDevice
{
	private static final Logging LOGGING = Logging.getInstance(IfsfLonDevice.class.getName());
	/** Unsolicited messages kept; the oldest go first. */
	private static final int UNSOLICITED_KEPT = 32;

	private final @NotNull IfsfLon ifsfLon;
	private final @NotNull IfsfLonNodeAddress address;
	private volatile long lastHeartbeat;
	private final @NotNull ArrayDeque<IfsfLonMessage> unsolicited = new ArrayDeque<>();

	IfsfLonDevice(final @NotNull IfsfLon ifsfLon, final @NotNull IfsfLonNodeAddress address)
	{
		this.ifsfLon = ifsfLon;
		this.address = address;
	}

	public @NotNull IfsfLonNodeAddress getAddress()
	{
		return address;
	}

	public boolean isOnline()
	{
		return lastHeartbeat != 0 && System.currentTimeMillis() - lastHeartbeat <= Long.getLong("ifsflon.heartbeatTimeoutMs", 30000L);
	}

	void heartbeat()
	{
		if (!isOnline())
		{
			LOGGING.info("IFSF node " + address + " online", "heartbeat()");
		}
		lastHeartbeat = System.currentTimeMillis();
	}

	/**
	 * Reads the data ids of a database of the device.
	 *
	 * @return the elements the device answered with, null when it gave no answer
	 */
	public @Nullable IfsfLonDbEntrySet readFromDb(final @NotNull IfsfLonMsgCode msgCode, final @NotNull IfsfLonDbAddress dbAddress, final @NotNull int[] ids)
	{
		final byte[] data = new byte[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			data[i] = (byte) ids[i];
		}
		try
		{
			final IfsfLonMessage answer = request(msgCode, IfsfLonMessage.Type.READ, dbAddress, data);
			return answer != null && answer.getType() == IfsfLonMessage.Type.ANSWER ? answer.getEntries() : null;
		}
		catch (IOException | InvalidArgumentException e)
		{
			LOGGING.warning("Read from IFSF node " + address + " failed: " + e.getMessage(), "readFromDb()");
			return null;
		}
	}

	/**
	 * Sends a message to the device and returns its answer (see {@link IfsfLon}).
	 */
	public @Nullable IfsfLonMessage request(final @NotNull IfsfLonMsgCode msgCode, final @NotNull IfsfLonMessage.Type type, final @NotNull IfsfLonDbAddress dbAddress,
			final @NotNull byte[] data) throws IOException
	{
		return ifsfLon.request(address, msgCode, type, dbAddress, data);
	}

	synchronized void unsolicited(final @NotNull IfsfLonMessage message)
	{
		if (unsolicited.size() == UNSOLICITED_KEPT)
		{
			unsolicited.removeFirst();
		}
		unsolicited.addLast(message);
		notifyAll();
	}

	/**
	 * Takes the oldest unsolicited message of the device, waiting at most timeoutMs for one.
	 *
	 * @return null when none came
	 */
	public synchronized @Nullable IfsfLonMessage takeUnsolicited(final int timeoutMs) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + timeoutMs;
		long left = timeoutMs;
		while (unsolicited.isEmpty() && left > 0)
		{
			wait(left);
			left = end - System.currentTimeMillis();
		}
		return unsolicited.pollFirst();
	}
}
