package se.obvano.jfs.fuelnet.fuelpoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.Legal;
import se.obvano.jfs.fns.communication.FuelPointComBus;
import se.obvano.jfs.fuelnet.configuration.FuelPointConfiguration;
import se.obvano.jfs.fuelnet.configuration.NozzleConfiguration;
import se.obvano.jfs.fuelnet.fuelpoint.ifsf.IfsfFuelPointComBus;
import se.obvano.jfs.fuelnet.products.ProductViews;
import se.obvano.lib.event.EventSystem;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * A fuel point: its configuration, its state, the communication with its device on its bus, the
 * products of its nozzles and the legal record of its transactions.
 */
public final class FuelPoint
{
	private final @NotNull FuelPointConfiguration configuration;
	private final @NotNull FuelPointStateStore stateStore;
	private final @NotNull FuelPointComBus comBus;
	private final @NotNull ProductViews productViews;
	private final @NotNull FuelPointClearDisplayMode clearDisplayMode;

	/**
	 * @param eventSystem         where the fuel point reports its events, null for nowhere
	 * @param eventChannel        the channel of its events, null for its id
	 * @param closedState         the state it takes when closed, null for CLOSED
	 * @param clearDisplayDelayMs how long after a filling the display is cleared (by the mode)
	 * @param maxFillingMs        the longest filling, 0 for no limit
	 * @param legalRequired       whether its transactions must be kept in the legal record
	 * @throws InvalidArgumentException when the bus has no place for the configured device, or the
	 * state store is another fuel point's
	 */
	public FuelPoint(final @NotNull FuelPointConfiguration configuration, final @NotNull FuelPointStateStore stateStore, final @NotNull FuelPointBus bus,
			final @NotNull ProductViews productViews, final @NotNull Legal legal, final @Nullable EventSystem eventSystem, final @Nullable String eventChannel,
			final @Nullable FuelPointState closedState, final @NotNull FuelPointClearDisplayMode clearDisplayMode, final int clearDisplayDelayMs,
			final int maxFillingMs, final boolean legalRequired) throws InvalidArgumentException
	{
		if (stateStore.getFuelPointId() != configuration.getId())
		{
			throw new InvalidArgumentException("State store of FP" + stateStore.getFuelPointId() + " given to FP" + configuration.getId());
		}
		this.configuration = configuration;
		this.stateStore = stateStore;
		this.comBus = bus.createFuelPointComBus(configuration);
		this.productViews = productViews;
		this.clearDisplayMode = clearDisplayMode;
	}

	public @NotNull FuelPointState getState()
	{
		return stateStore.getState();
	}

	/**
	 * Returns the configuration, each nozzle with its product, the state and, on IFSF, whether the
	 * device is online.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(configuration.toString());
		for (final NozzleConfiguration nozzle : configuration.getNozzles())
		{
			sb.append(", nozzle ").append(nozzle.getNozzleId()).append(": ").append(productViews.getLabel(nozzle.getProductId()));
		}
		sb.append(", state ").append(getState());
		if (comBus instanceof IfsfFuelPointComBus)
		{
			sb.append(((IfsfFuelPointComBus) comBus).isOnline() ? ", online" : ", offline");
		}
		return sb.append(", display ").append(clearDisplayMode).toString();
	}
}
