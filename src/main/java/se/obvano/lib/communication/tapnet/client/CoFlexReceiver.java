package se.obvano.lib.communication.tapnet.client;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;

/**
 * Takes the incoming messages of a router that it accepts.
 */
public interface CoFlexReceiver
{
	void handleMessage(@NotNull CoFlexMsg msg);

	boolean isAccepting(@NotNull CoFlexMsg msg);

	@NotNull String getLabel();
}
