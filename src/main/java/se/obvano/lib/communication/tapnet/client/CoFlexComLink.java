package se.obvano.lib.communication.tapnet.client;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * A way to send CoFlex messages.
 */
public interface CoFlexComLink
{
	/**
	 * Sends the message; NotConnectedException when there is no connection to send it on.
	 */
	void sendRequest(@NotNull CoFlexMsg msg) throws IOException, NotConnectedException;
}
