package se.obvano.lib.communication.combus;

import java.net.Socket;
import java.net.SocketException;

import org.jetbrains.annotations.NotNull;

/**
 * What a TCP bus connection is tuned for.
 */
public enum TCPPerformance
{
	/** Bandwidth before latency: small writes are gathered (Nagle) and the socket buffers are large. */
	MAX_THROUGHPUT;

	/**
	 * Sets the socket options; called before the socket connects.
	 */
	void apply(final @NotNull Socket socket) throws SocketException
	{
		socket.setPerformancePreferences(0, 0, 1);
		socket.setTcpNoDelay(false);
		socket.setReceiveBufferSize(64 * 1024);
		socket.setSendBufferSize(64 * 1024);
	}
}
