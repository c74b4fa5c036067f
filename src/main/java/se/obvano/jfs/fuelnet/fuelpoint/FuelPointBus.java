package se.obvano.jfs.fuelnet.fuelpoint;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.communication.FuelPointComBus;
import se.obvano.jfs.fuelnet.configuration.FuelPointConfiguration;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * A line that fuel point devices share; it hands each fuel point its own way to talk to its device.
 */
public interface FuelPointBus
{
	/**
	 * Returns the communication of the configured fuel point on this bus.
	 */
	@NotNull FuelPointComBus createFuelPointComBus(@NotNull FuelPointConfiguration configuration) throws InvalidArgumentException;
}
