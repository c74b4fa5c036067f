package se.obvano.jfs.fuelnet.fuelpoint;

import org.jetbrains.annotations.NotNull;

/**
 * Where a fuel point keeps its state across its work.
 */
public interface FuelPointStateStore
{
	int getFuelPointId();

	@NotNull FuelPointState getState();

	void setState(@NotNull FuelPointState state);
}
