/*
 * Immutable record of one opening or closing of a fuel point, naming it by its bus id and fuel
 * point id and carrying the reason. All fields are set once in the constructor.
 */
package se.obvano.jfs.fuelnet.events;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.OpenCloseReason;

/**
 * A fuel point was opened or closed.
 */
public final class FPOpenEvent
{
	private final int fuelPointBusId;
	private final int fuelPointId;
	private final boolean open;
	private final @NotNull OpenCloseReason reason;

	public FPOpenEvent(final int fuelPointBusId, final int fuelPointId, final boolean open, final @NotNull OpenCloseReason reason)
	{
		this.fuelPointBusId = fuelPointBusId;
		this.fuelPointId = fuelPointId;
		this.open = open;
		this.reason = reason;
	}

	public int getFuelPointBusId()
	{
		return fuelPointBusId;
	}

	public int getFuelPointId()
	{
		return fuelPointId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public @NotNull OpenCloseReason getReason()
	{
		return reason;
	}

	@Override
	public String toString()
	{
		// The text reads e.g. "Fuel point 2/5 closed (…)": the bus id, a slash, the fuel point id,
		// the direction, then the reason's own text.
		return "Fuel point " + fuelPointBusId + "/" + fuelPointId + (open ? " opened" : " closed") + " (" + reason + ")";
	}
}
