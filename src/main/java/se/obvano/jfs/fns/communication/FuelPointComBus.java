package se.obvano.jfs.fns.communication;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The way one fuel point talks to its device over the line it shares with others.
 */
public interface FuelPointComBus
{
	/**
	 * Reserves the line for this fuel point, waiting at most the given time for it.
	 */
	void reserveBus(long timeoutMs) throws TimeoutException;

	/**
	 * Sends the message and returns the device's reply, or null if none came in time.
	 */
	@Nullable FuelPointMessage sendMessage(@NotNull FuelPointMessage message) throws IOException;

	/**
	 * Returns the next message from the device at the given address, or null if none came in the
	 * given time.
	 */
	@Nullable FuelPointMessage readMessage(byte fuelPointId, byte address, int timeoutMs) throws IOException;
}
