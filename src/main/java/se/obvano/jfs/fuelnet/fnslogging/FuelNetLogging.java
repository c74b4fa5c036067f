package se.obvano.jfs.fuelnet.fnslogging;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;

/**
 * The loggers of the FuelNet programs: the same loggers as Logging hands out.
 */
public final class FuelNetLogging
{
	private FuelNetLogging()
	{
	}

	public static @NotNull Logging getInstance(final @NotNull String name)
	{
		return Logging.getInstance(name);
	}
}
