package se.obvano.jfs.fns.communication;

import org.jetbrains.annotations.NotNull;

/**
 * A message to or from a fuel point device, as the bytes it is made of in its protocol.
 */
public interface FuelPointMessage
{
	@NotNull byte[] getAsBytes();
}
