package se.obvano.lib.communication.combus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.file.cdl.CDLProtocol;

/**
 * A bus over a TCP connection to a server, carrying a plain byte stream. It connects when made; when the server
 * closes the connection, reads return what is left, then -1.
 */
public class TCPIPClientComBus extends ComBus
{
	private static final Logging LOGGING = Logging.getInstance(TCPIPClientComBus.class.getName());

	private final @NotNull Socket socket;
	private final @NotNull OutputStream out;

	/**
	 * @param receiveBufferKb kilobytes the receive buffer holds
	 * @throws IOException when the connection cannot be made
	 */
	public TCPIPClientComBus(final @NotNull String name, final @NotNull CDLProtocol protocol, final @NotNull String host,
							 final int port, final @NotNull TCPPerformance performance, final int receiveBufferKb,
							 final @NotNull File dumpFolder, final int dumpCount) throws IOException
	{
		super(name, ComBusType.GENERIC_SERIAL, protocol, receiveBufferKb * 1024, dumpFolder, dumpCount);
		socket = new Socket();
		performance.apply(socket);
		socket.connect(new InetSocketAddress(host, port));
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		final Thread reader = new Thread(() -> receive(in), name + " receiver");
		reader.setDaemon(true);
		reader.start();
	}

	private void receive(final InputStream in)
	{
		try
		{
			receiveFrom(in);
		}
		catch (IOException e)
		{
			if (!socket.isClosed())
			{
				LOGGING.warning("Connection of " + getName() + " failed", "receive()", e);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			close();
		}
	}

	@Override
	public int read(final @NotNull byte[] buffer, final int timeoutMs) throws IOException
	{
		return read(buffer, 0, buffer.length, timeoutMs);
	}

	@Override
	protected void send(final @NotNull byte[] data, final int offset, final int length) throws IOException
	{
		out.write(data, offset, length);
	}

	/**
	 * Closes the connection.
	 */
	@Override
	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			LOGGING.warning("Failed to close " + getName(), "close()", e);
		}
		super.close();
	}
}
