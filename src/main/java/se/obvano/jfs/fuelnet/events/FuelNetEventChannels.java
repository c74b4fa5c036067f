package se.obvano.jfs.fuelnet.events;

import org.jetbrains.annotations.NotNull;

/**
 * The event channels of the FuelNet server.
 */
public enum FuelNetEventChannels
{
	/** Carries {@link FPOpenEvent}s. */
	FUEL_POINT_STATE_CHANGE_CHANNEL("fuelnet.fuelpoint.state");

	private final @NotNull String channel;

	FuelNetEventChannels(final @NotNull String channel)
	{
		this.channel = channel;
	}

	public @NotNull String getChannel()
	{
		return channel;
	}
}
