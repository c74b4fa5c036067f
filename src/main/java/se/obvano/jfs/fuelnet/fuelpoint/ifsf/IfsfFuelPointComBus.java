package se.obvano.jfs.fuelnet.fuelpoint.ifsf;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.communication.FuelPointComBus;
import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.lib.communication.ifsflon.IfsfLonDevice;
import se.obvano.lib.communication.ifsflon.IfsfLonMessage;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * The way a fuel point talks to its IFSF dispenser node: messages are IFSF messages (their
 * recipient, originator and token are set here), online while the node's heartbeats arrive.
 */
public final class IfsfFuelPointComBus implements FuelPointComBus
{
	private final @NotNull IfsfLonDevice device;
	private final @NotNull ReentrantLock reservation = new ReentrantLock();

	IfsfFuelPointComBus(final @NotNull IfsfLonDevice device)
	{
		this.device = device;
	}

	public boolean isOnline()
	{
		return device.isOnline();
	}

	/**
	 * Waits at most timeoutMs until this thread holds the device; reservations nest, each let go
	 * with {@link #releaseBus()}.
	 */
	@Override
	public void reserveBus(final long timeoutMs) throws TimeoutException
	{
		try
		{
			if (!reservation.tryLock(timeoutMs, TimeUnit.MILLISECONDS))
			{
				throw new TimeoutException("IFSF node " + device.getAddress() + " not free within " + timeoutMs + " ms");
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new TimeoutException("Interrupted while reserving IFSF node " + device.getAddress());
		}
	}

	/**
	 * Gives up one reservation of this thread; does nothing on a thread that holds none.
	 */
	public void releaseBus()
	{
		if (reservation.isHeldByCurrentThread())
		{
			reservation.unlock();
		}
	}

	@Override
	public @Nullable FuelPointMessage sendMessage(final @NotNull FuelPointMessage message) throws IOException
	{
		final IfsfLonMessage request;
		try
		{
			request = IfsfLonMessage.parse(message.getAsBytes());
		}
		catch (InvalidArgumentException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		final IfsfLonMessage answer = device.request(request.getMsgCode(), request.getType(), request.getDbAddress(), request.getData());
		return answer == null ? null : answer::getAsBytes;
	}

	@Override
	public @Nullable FuelPointMessage readMessage(final byte fuelPointId, final byte address, final int timeoutMs) throws IOException
	{
		try
		{
			final IfsfLonMessage message = device.takeUnsolicited(timeoutMs);
			return message == null ? null : message::getAsBytes;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Read from IFSF node " + device.getAddress() + " interrupted");
		}
	}
}
