package se.obvano.lib.communication.msglink;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Serves the requests a {@link Server} receives: one call per request packet, whose result is sent
 * back as the response packet. Calls may come from several connections at once.
 */
public interface PacketHandler
{
	/**
	 * Returns the response to the request; an exception closes the connection it came on.
	 */
	@NotNull byte[] handlePacket(@NotNull byte[] request) throws IOException;
}
