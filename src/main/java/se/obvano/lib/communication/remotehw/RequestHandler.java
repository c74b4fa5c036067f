package se.obvano.lib.communication.remotehw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.msglink.PacketHandler;

/**
 * Serves the remote hardware requests of {@link RemoteHardwareLayer} clients against the layer it
 * was given. A request is a command byte and its arguments, a response a status byte
 * ({@link #OK}, or {@link #ERROR} and a UTF message) and its results, all big-endian:
 * <ul>
 * <li>GPIO_SET pin(int) level(byte 0/1); GPIO_GET pin(int) -&gt; level(byte)</li>
 * <li>CAN_OPEN -&gt; handle(int): a transceiver on the layer's bus that gets every frame; fails when
 * the bus is not available</li>
 * <li>CAN_SEND handle(int) frame; CAN_RECEIVE handle(int) timeoutMs(int) -&gt; present(byte) [frame];
 * CAN_CLOSE handle(int)</li>
 * </ul>
 * A frame is id(short) length(byte) data. A handle not used for {@link #IDLE_MS} is closed.
 */
public final class RequestHandler implements PacketHandler
{
	private static final Logging LOGGING = Logging.getInstance(RequestHandler.class.getName());

	public static final byte GPIO_SET = 1;
	public static final byte GPIO_GET = 2;
	public static final byte CAN_OPEN = 3;
	public static final byte CAN_SEND = 4;
	public static final byte CAN_RECEIVE = 5;
	public static final byte CAN_CLOSE = 6;
	public static final byte OK = 0;
	public static final byte ERROR = 1;
	/** A CAN handle unused this long is closed. */
	public static final long IDLE_MS = 60000L;
	private static final int MAX_RECEIVE_MS = 10000;

	private final @NotNull HardwareLayer layer;
	private final Map<Integer, Handle> handles = new ConcurrentHashMap<>();
	private final AtomicInteger nextHandle = new AtomicInteger(1);

	public RequestHandler(final @NotNull HardwareLayer layer)
	{
		this.layer = layer;
	}

	@Override
	public @NotNull byte[] handlePacket(final @NotNull byte[] request) throws IOException
	{
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(OK);
		try
		{
			serve(in.readByte(), in, out);
		}
		catch (IOException | RuntimeException e)
		{
			LOGGING.debug("Request failed: " + e, "handlePacket()");
			bytes.reset();
			out.writeByte(ERROR);
			out.writeUTF(String.valueOf(e.getMessage()));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted");
		}
		return bytes.toByteArray();
	}

	private void serve(final byte command, final @NotNull DataInputStream in, final @NotNull DataOutputStream out)
		throws IOException, InterruptedException
	{
		switch (command)
		{
			case GPIO_SET:
			{
				final int pin = in.readInt();
				final State state = in.readByte() != 0 ? State.HIGH : State.LOW;
				LOGGING.debug("Set GPIO pin " + pin + " " + state, "serve()");
				layer.getGPIO().setPinState(pin, state);
				break;
			}
			case GPIO_GET:
				out.writeByte(layer.getGPIO().getPinState(in.readInt()) == State.HIGH ? 1 : 0);
				break;
			case CAN_OPEN:
			{
				closeIdleHandles();
				final CANBus bus = layer.getCANBus();
				if (!bus.isAvailable())
				{
					throw new IOException("CAN bus not available");
				}
				final int id = nextHandle.getAndIncrement();
				handles.put(id, new Handle(bus.openMultiTransceiver()));
				LOGGING.debug("Opened CAN handle " + id, "serve()");
				out.writeInt(id);
				break;
			}
			case CAN_SEND:
				handle(in.readInt()).transceiver.send(readFrame(in));
				break;
			case CAN_RECEIVE:
			{
				final Handle handle = handle(in.readInt());
				final CanMessage msg = handle.transceiver.receive(Math.min(in.readInt(), MAX_RECEIVE_MS));
				handle.lastUsed = System.currentTimeMillis();
				out.writeByte(msg == null ? 0 : 1);
				if (msg != null)
				{
					writeFrame(out, msg);
				}
				break;
			}
			case CAN_CLOSE:
			{
				final Handle handle = handles.remove(in.readInt());
				if (handle != null)
				{
					handle.transceiver.close();
				}
				break;
			}
			default:
				throw new IOException("Unknown command " + command);
		}
	}

	private @NotNull Handle handle(final int id) throws IOException
	{
		final Handle handle = handles.get(id);
		if (handle == null)
		{
			throw new IOException("No CAN handle " + id);
		}
		handle.lastUsed = System.currentTimeMillis();
		return handle;
	}

	private void closeIdleHandles()
	{
		final long now = System.currentTimeMillis();
		for (final Iterator<Handle> it = handles.values().iterator(); it.hasNext(); )
		{
			final Handle handle = it.next();
			if (now - handle.lastUsed > IDLE_MS)
			{
				it.remove();
				handle.transceiver.close();
			}
		}
	}

	static void writeFrame(final @NotNull DataOutputStream out, final @NotNull CanMessage msg) throws IOException
	{
		final byte[] data = msg.getData();
		out.writeShort(msg.getCanId().getRawCanId());
		out.writeByte(data.length);
		out.write(data);
	}

	static @NotNull CanMessage readFrame(final @NotNull DataInputStream in) throws IOException
	{
		final CanId id = new CanId(in.readUnsignedShort());
		final byte[] data = new byte[in.readUnsignedByte()];
		in.readFully(data);
		return new CanMessage(id, data);
	}

	private static final class Handle
	{
		final @NotNull CANTransceiver transceiver;
		volatile long lastUsed = System.currentTimeMillis();

		Handle(final @NotNull CANTransceiver transceiver)
		{
			this.transceiver = transceiver;
		}
	}
}
