package se.obvano.lib.communication.msglink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client side of a msglink {@link Server}: sends one request packet at a time and waits for its
 * response. It connects on the first request and again on the next request after a failure.
 */
public final class Client
{
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final @NotNull String host;
	private final int port;
	private volatile @Nullable Socket socket;
	private @Nullable DataInputStream in;
	private @Nullable DataOutputStream out;

	public Client(final @NotNull String host, final int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * Sends the request and returns the response.
	 */
	public synchronized @NotNull byte[] request(final @NotNull byte[] packet) throws IOException
	{
		try
		{
			if (socket == null)
			{
				final Socket s = new Socket();
				s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
				s.setTcpNoDelay(true);
				s.setSoTimeout(READ_TIMEOUT_MS);
				in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				socket = s;
			}
			Server.writePacket(out, packet);
			return Server.readPacket(in);
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}

	/**
	 * Closes the connection; a request waiting on it ends with an IOException.
	 */
	public void close()
	{
		final Socket s = socket;
		socket = null;
		if (s != null)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// Closing anyway.
			}
		}
	}
}
