package se.obvano.lib.communication.tapnet.client;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * A way to send CoFlex messages through TapNet to an application of a type and id.
 */
public interface TapNetComLink
{
	/**
	 * Addresses the message to the receiver and sends it; NotConnectedException while there is no
	 * TapNet connection.
	 */
	void sendRequest(@NotNull CoFlexAppType receiverType, int receiverId, @NotNull CoFlexMsg msg) throws IOException, NotConnectedException;
}
