package se.obvano.lib.communication.msglink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;

/**
 * A TCP server of request and response packets. Each packet on the stream is a 4-byte big-endian
 * length followed by that many bytes. Every connection has its own thread that reads a request,
 * hands it to the {@link PacketHandler} and writes the response.
 */
public final class Server
{
	private static final Logging LOGGING = Logging.getInstance(Server.class.getName());
	/** The largest packet accepted. */
	public static final int MAX_PACKET = 1 << 20;

	private final int port;
	private final @NotNull PacketHandler handler;
	private @Nullable ServerSocket serverSocket;

	/**
	 * @param port the TCP port, 0 for any free port
	 */
	public Server(final int port, final @NotNull PacketHandler handler)
	{
		this.port = port;
		this.handler = handler;
	}

	/**
	 * Listens on the port and serves connections on background threads.
	 */
	public synchronized void start() throws IOException
	{
		if (serverSocket != null)
		{
			return;
		}
		final ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		serverSocket = socket;
		final Thread acceptor = new Thread(() -> accept(socket), "msglink server " + socket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Returns the port listened on (useful when started on port 0), -1 before start.
	 */
	public synchronized int getPort()
	{
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	/**
	 * Stops accepting connections.
	 */
	public synchronized void close() throws IOException
	{
		if (serverSocket != null)
		{
			serverSocket.close();
			serverSocket = null;
		}
	}

	private void accept(final @NotNull ServerSocket socket)
	{
		while (!socket.isClosed())
		{
			try
			{
				final Socket connection = socket.accept();
				final Thread thread = new Thread(() -> serve(connection), "msglink " + connection.getRemoteSocketAddress());
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
				if (!socket.isClosed())
				{
					LOGGING.warning("Accept failed: " + e.getMessage(), "accept()");
				}
			}
		}
	}

	private void serve(final @NotNull Socket connection)
	{
		LOGGING.debug("Connection from " + connection.getRemoteSocketAddress(), "serve()");
		try (Socket socket = connection)
		{
			socket.setTcpNoDelay(true);
			final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true)
			{
				writePacket(out, handler.handlePacket(readPacket(in)));
			}
		}
		catch (EOFException e)
		{
			LOGGING.debug("Connection closed by " + connection.getRemoteSocketAddress(), "serve()");
		}
		catch (IOException | RuntimeException e)
		{
			LOGGING.warning("Connection from " + connection.getRemoteSocketAddress() + " dropped: " + e, "serve()");
		}
	}

	static @NotNull byte[] readPacket(final @NotNull DataInputStream in) throws IOException
	{
		final int length = in.readInt();
		if (length < 0 || length > MAX_PACKET)
		{
			throw new IOException("Bad packet length " + length);
		}
		final byte[] packet = new byte[length];
		in.readFully(packet);
		return packet;
	}

	static void writePacket(final @NotNull DataOutputStream out, final @NotNull byte[] packet) throws IOException
	{
		out.writeInt(packet.length);
		out.write(packet);
		out.flush();
	}
}
