package se.obvano.lib.communication.ifsflon;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbAddress;
import se.obvano.lib.communication.lon.Lon;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * IFSF over LON, the controller side: the IFSF devices on the LON network of a {@link Lon} node.
 * Requests carry a token (0-31) that their answer repeats; heartbeats and unsolicited messages go
 * to the device that sent them.
 */
public final class IfsfLon implements Lon.Receiver
{
	private static final Logging LOGGING = Logging.getInstance(IfsfLon.class.getName());

	private final @NotNull Lon lon;
	private final @NotNull IfsfLonNodeAddress address;
	private final @NotNull Map<IfsfLonNodeAddress, IfsfLonDevice> devices = new HashMap<>();
	/** The open requests by token. */
	private final @NotNull Map<Integer, Request> requests = new HashMap<>();
	private int nextToken;

	private record Request(@NotNull IfsfLonNodeAddress device, @NotNull CompletableFuture<IfsfLonMessage> answer) {}

	public IfsfLon(final @NotNull Lon lon)
	{
		this.lon = lon;
		address = new IfsfLonNodeAddress(lon.getSubnet(), lon.getNode());
		lon.setReceiver(this);
	}

	/**
	 * Returns the device at the address, made on first use.
	 */
	public synchronized @NotNull IfsfLonDevice getCreateDevice(final @NotNull IfsfLonNodeAddress device)
	{
		return devices.computeIfAbsent(device, a -> new IfsfLonDevice(this, a));
	}

	/**
	 * Sends a message to the device and, for a read, write or unsolicited message to acknowledge,
	 * waits for its answer or acknowledge (the setting ifsflon.answerTimeoutMs, default 3000).
	 *
	 * @return the answer, null for a message that gets none or when none came in time
	 */
	@Nullable IfsfLonMessage request(final @NotNull IfsfLonNodeAddress device, final @NotNull IfsfLonMsgCode msgCode, final @NotNull IfsfLonMessage.Type type,
			final @NotNull IfsfLonDbAddress dbAddress, final @NotNull byte[] data) throws IOException
	{
		final boolean answered = type == IfsfLonMessage.Type.READ || type == IfsfLonMessage.Type.WRITE || type == IfsfLonMessage.Type.UNSOLICITED_ACK;
		final Request request = new Request(device, new CompletableFuture<>());
		final int token;
		synchronized (this)
		{
			token = nextToken;
			nextToken = (nextToken + 1) & 0x1F;
			if (answered)
			{
				requests.put(token, request);
			}
		}
		final IfsfLonMessage message = new IfsfLonMessage(device, address, msgCode, type, token, dbAddress, data);
		try
		{
			LOGGING.debug("Sending " + message, "request()");
			lon.send(device.getSubnet(), device.getNode(), message.getAsBytes());
			return answered ? request.answer().get(Long.getLong("ifsflon.answerTimeoutMs", 3000L), TimeUnit.MILLISECONDS) : null;
		}
		catch (TimeoutException e)
		{
			LOGGING.warning("No answer from IFSF node " + device + " to " + message, "request()");
			return null;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return null;
		}
		catch (ExecutionException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			synchronized (this)
			{
				requests.remove(token, request);
			}
		}
	}

	@Override
	public void received(final int subnet, final int node, final @NotNull byte[] data)
	{
		final IfsfLonMessage message;
		try
		{
			message = IfsfLonMessage.parse(data);
		}
		catch (InvalidArgumentException e)
		{
			LOGGING.warning("From LON node " + subnet + "." + node + ": " + e.getMessage(), "received()");
			return;
		}
		LOGGING.debug("Received " + message, "received()");
		if (!message.getRecipient().equals(address) && !message.getRecipient().equals(IfsfLonNodeAddress.BROADCAST))
		{
			return;
		}
		final IfsfLonDevice device;
		final Request request;
		synchronized (this)
		{
			device = devices.get(message.getOriginator());
			request = requests.get(message.getToken());
		}
		if (message.getMsgCode() == IfsfLonMsgCode.MC_HEARTBEAT)
		{
			if (device != null)
			{
				device.heartbeat();
			}
		}
		else if (message.getType() == IfsfLonMessage.Type.ANSWER || message.getType() == IfsfLonMessage.Type.ACK)
		{
			if (request != null && request.device().equals(message.getOriginator()))
			{
				request.answer().complete(message);
			}
		}
		else if (device != null && (message.getType() == IfsfLonMessage.Type.UNSOLICITED || message.getType() == IfsfLonMessage.Type.UNSOLICITED_ACK))
		{
			device.unsolicited(message);
		}
	}
}
