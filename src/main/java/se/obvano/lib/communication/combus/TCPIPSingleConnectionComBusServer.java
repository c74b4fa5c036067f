package se.obvano.lib.communication.combus;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.file.cdl.CDLProtocol;

/**
 * A bus that is a TCP server on a port, serving one client at a time: what the client sends is read from the
 * bus, what is written to the bus goes to the client. A client that connects while another is served waits
 * until the first leaves. With no client connected, reads time out and writes fail.
 */
public class TCPIPSingleConnectionComBusServer extends ComBus
{
	private static final Logging LOGGING = Logging.getInstance(TCPIPSingleConnectionComBusServer.class.getName());

	private final @NotNull ServerSocket serverSocket;
	private volatile @Nullable Socket client;

	/**
	 * Starts listening on the port (0 picks a free one).
	 *
	 * @param receiveBufferKb kilobytes the receive buffer holds
	 * @throws IOException when the port cannot be had
	 */
	public TCPIPSingleConnectionComBusServer(final @NotNull String name, final int port, final @NotNull ComBusType type,
											 final @NotNull CDLProtocol protocol, final int receiveBufferKb,
											 final @NotNull File dumpFolder, final int dumpCount) throws IOException
	{
		super(name, type, protocol, receiveBufferKb * 1024, dumpFolder, dumpCount);
		serverSocket = new ServerSocket(port);
		final Thread server = new Thread(this::serve, name + " server");
		server.setDaemon(true);
		server.start();
	}

	public int getLocalPort()
	{
		return serverSocket.getLocalPort();
	}

	private void serve()
	{
		while (!serverSocket.isClosed())
		{
			try (Socket socket = serverSocket.accept())
			{
				client = socket;
				LOGGING.info("Client " + socket.getRemoteSocketAddress() + " connected to " + getName(), "serve()");
				receiveFrom(socket.getInputStream());
				LOGGING.info("Client " + socket.getRemoteSocketAddress() + " left " + getName(), "serve()");
			}
			catch (IOException e)
			{
				if (!serverSocket.isClosed())
				{
					LOGGING.warning("Connection to " + getName() + " failed", "serve()", e);
				}
			}
			catch (InterruptedException e)
			{
				return;
			}
			finally
			{
				client = null;
			}
		}
	}

	@Override
	public int read(final @NotNull byte[] buffer, final int timeoutMs) throws IOException
	{
		return read(buffer, 0, buffer.length, timeoutMs);
	}

	/**
	 * @throws IOException when no client is connected or the connection fails
	 */
	@Override
	protected void send(final @NotNull byte[] data, final int offset, final int length) throws IOException
	{
		final Socket socket = client;
		if (socket == null)
		{
			throw new IOException("No client connected to " + getName());
		}
		socket.getOutputStream().write(data, offset, length);
	}

	/**
	 * Stops listening and drops the client.
	 */
	@Override
	public void close()
	{
		try
		{
			serverSocket.close();
			final Socket socket = client;
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
			LOGGING.warning("Failed to close " + getName(), "close()", e);
		}
		super.close();
	}
}
