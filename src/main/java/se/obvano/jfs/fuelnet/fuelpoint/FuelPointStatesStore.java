package se.obvano.jfs.fuelnet.fuelpoint;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the state stores of fuel points.
 */
public final class FuelPointStatesStore
{
	private FuelPointStatesStore()
	{
	}

	/**
	 * Returns a store held in memory only, for the fuel point with the id; the state starts
	 * INOPERATIVE.
	 */
	public static @NotNull FuelPointStateStore createFuelPointMemStateStore(final int fuelPointId)
	{
		return new FuelPointStateStore()
		{
			private volatile @NotNull FuelPointState state = FuelPointState.INOPERATIVE;

			@Override
			public int getFuelPointId()
			{
				return fuelPointId;
			}

			@Override
			public @NotNull FuelPointState getState()
			{
				return state;
			}

			@Override
			public void setState(final @NotNull FuelPointState state)
			{
				this.state = state;
			}
		};
	}
}
