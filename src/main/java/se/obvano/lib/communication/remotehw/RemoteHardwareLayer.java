package se.obvano.lib.communication.remotehw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.hwbase.gpio.GPIOException;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.msglink.Client;

/**
 * The hardware of a remote hardware server ({@link RequestHandler} on a msglink server), used as a
 * local layer. GPIO requests and sent frames go on one connection. Once the CAN bus starts, it
 * holds a handle on the server's bus and a second connection polls it for frames, which are handed
 * to the local transceivers.
 */
public final class RemoteHardwareLayer implements HardwareLayer
{
	private static final Logging LOGGING = Logging.getInstance(RemoteHardwareLayer.class.getName());
	private static final int BUFFER_SIZE = 1024;
	private static final int POLL_MS = 1000;

	private final @NotNull String host;
	private final int port;
	private final @NotNull Client control;
	private final @NotNull RemoteCanBus canBus = new RemoteCanBus();
	private final @NotNull Gpio gpio = new Gpio()
	{
		@Override
		public void setPinState(final int pin, final @NotNull State state) throws GPIOException
		{
			LOGGING.debug("Set GPIO pin " + pin + " " + state, "setPinState()");
			gpioCall(RequestHandler.GPIO_SET, pin, state == State.HIGH ? 1 : 0);
		}

		@Override
		public @NotNull State getPinState(final int pin) throws GPIOException
		{
			return gpioCall(RequestHandler.GPIO_GET, pin, -1) > 0 ? State.HIGH : State.LOW;
		}
	};

	public RemoteHardwareLayer(final @NotNull String host, final int port)
	{
		this.host = host;
		this.port = port;
		control = new Client(host, port);
	}

	@Override
	public @NotNull CANBus getCANBus()
	{
		return canBus;
	}

	@Override
	public @NotNull Gpio getGPIO()
	{
		return gpio;
	}

	/**
	 * Closes the connections to the server; the next use opens them again.
	 */
	public void close()
	{
		canBus.disconnect();
		control.close();
	}

	/**
	 * Sends a GPIO request (with the level when not negative) and returns the level byte of the
	 * response, -1 when it has none.
	 */
	private int gpioCall(final byte command, final int pin, final int level) throws GPIOException
	{
		try
		{
			final Request request = new Request(command);
			request.writeInt(pin);
			if (level >= 0)
			{
				request.writeByte(level);
			}
			return request.call(control).read();
		}
		catch (IOException e)
		{
			throw new GPIOException("GPIO pin " + pin + " at " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}

	/** A request being written; call() sends it and returns the results of an OK response. */
	private static final class Request extends DataOutputStream
	{
		Request(final byte command) throws IOException
		{
			super(new ByteArrayOutputStream());
			writeByte(command);
		}

		@NotNull DataInputStream call(final @NotNull Client client) throws IOException
		{
			final DataInputStream response = new DataInputStream(new ByteArrayInputStream(client.request(((ByteArrayOutputStream) out).toByteArray())));
			if (response.readByte() != RequestHandler.OK)
			{
				throw new IOException(response.readUTF());
			}
			return response;
		}
	}

	/** The server's CAN bus, reached through a handle on it. */
	private final class RemoteCanBus extends CANBus
	{
		private volatile int handle;
		private volatile Client poller;

		RemoteCanBus()
		{
			super(BUFFER_SIZE);
		}

		@Override
		protected void connect() throws IOException
		{
			final int id = new Request(RequestHandler.CAN_OPEN).call(control).readInt();
			final Client client = new Client(host, port);
			handle = id;
			poller = client;
			final Thread thread = new Thread(() -> poll(id, client), "Remote CAN " + host + ":" + port);
			thread.setDaemon(true);
			thread.start();
			LOGGING.debug("CAN handle " + id + " at " + host + ":" + port, "connect()");
		}

		@Override
		protected void transmit(final @NotNull CANTransceiver from, final @NotNull CanMessage msg) throws IOException
		{
			final Request request = new Request(RequestHandler.CAN_SEND);
			request.writeInt(handle);
			RequestHandler.writeFrame(request, msg);
			request.call(control);
			deliver(from, msg);
		}

		private void poll(final int id, final @NotNull Client client)
		{
			try
			{
				while (poller == client)
				{
					final Request request = new Request(RequestHandler.CAN_RECEIVE);
					request.writeInt(id);
					request.writeInt(POLL_MS);
					final DataInputStream response = request.call(client);
					if (response.readByte() != 0)
					{
						deliver(null, RequestHandler.readFrame(response));
					}
				}
			}
			catch (IOException e)
			{
				if (poller == client)
				{
					lost(e.getMessage());
				}
			}
			client.close();
		}

		void disconnect()
		{
			final Client client = poller;
			poller = null;
			if (client != null)
			{
				client.close();
				try
				{
					final Request request = new Request(RequestHandler.CAN_CLOSE);
					request.writeInt(handle);
					request.call(control);
				}
				catch (IOException e)
				{
					LOGGING.debug("CAN handle not closed: " + e.getMessage(), "disconnect()");
				}
				lost("closed");
			}
		}
	}
}
