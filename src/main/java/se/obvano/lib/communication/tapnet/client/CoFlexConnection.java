/*
 * Wraps a connected socket: start() runs a reader thread that decodes frames into the sink until
 * end of stream, an error or close(). Sends from any thread write whole frames under a lock on the
 * output stream. close() runs at most once: it closes the socket, which unblocks the reader, and
 * then reports the connection to onClose.
 */
package se.obvano.lib.communication.tapnet.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;

/**
 * One TCP connection that carries CoFlex frames: a reader thread hands each incoming message to
 * the sink; sends are written in whole frames.
 */
final class CoFlexConnection
{
	private static final Logging LOGGING = Logging.getInstance(CoFlexConnection.class.getName());

	private final @NotNull Socket socket;
	private final @NotNull String label;
	private final @NotNull OutputStream out;
	private final @NotNull InputStream in;
	private final @NotNull Consumer<CoFlexMsg> sink;
	private final @NotNull Consumer<CoFlexConnection> onClose;
	/**
	 * Only close() turns this false; the read loop and isOpen() both check it.
	 */
	private volatile boolean open = true;

	CoFlexConnection(final @NotNull Socket socket, final @NotNull String label, final @NotNull Consumer<CoFlexMsg> sink,
	                 final @NotNull Consumer<CoFlexConnection> onClose) throws IOException
	{
		this.socket = socket;
		this.label = label + " " + socket.getRemoteSocketAddress();
		this.out = new BufferedOutputStream(socket.getOutputStream());
		this.in = new BufferedInputStream(socket.getInputStream());
		this.sink = sink;
		this.onClose = onClose;
	}

	/**
	 * Starts reading.
	 */
	void start()
	{
		// Each call starts another reader on the same stream, so call it once per connection.
		final Thread reader = new Thread(this::read, "CoFlex " + label);
		reader.setDaemon(true);
		reader.start();
	}

	private void read()
	{
		try
		{
			while (open)
			{
				sink.accept(CoFlexMsg.readFrame(in));
			}
		}
		catch (EOFException e)
		{
			LOGGING.info(label + ": closed by the other end", "read()");
		}
		catch (IOException e)
		{
			// close() makes the blocked read throw; open is false by then, so that expected
			// exception is not logged.
			if (open)
			{
				LOGGING.warning(label + ": " + e.getMessage(), "read()");
			}
		}
		close();
	}

	void send(final @NotNull CoFlexMsg msg) throws IOException
	{
		try
		{
			// Locking the stream keeps the bytes of frames from concurrent senders from
			// interleaving.
			synchronized (out)
			{
				msg.writeFrame(out);
			}
		}
		catch (IOException e)
		{
			// A failed write closes the connection, so onClose runs (for a server client, that
			// removes it from the router).
			close();
			throw e;
		}
	}

	boolean isOpen()
	{
		return open;
	}

	/**
	 * Synchronized with the open check, so onClose fires once even when the reader and a sender
	 * fail at the same time.
	 */
	synchronized void close()
	{
		if (open)
		{
			open = false;
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
				// closing anyway
			}
			onClose.accept(this);
		}
	}

	@Override
	public String toString()
	{
		return label;
	}
}
