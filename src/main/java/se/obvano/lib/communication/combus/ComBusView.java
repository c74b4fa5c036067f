package se.obvano.lib.communication.combus;

import org.jetbrains.annotations.NotNull;

/**
 * What is known of a bus of {@link ComBuses} without using it: where it is and its type.
 */
public final class ComBusView
{
	private final int moduleNumber;
	private final int portNumber;
	private final @NotNull ComBus bus;

	ComBusView(final int moduleNumber, final int portNumber, final @NotNull ComBus bus)
	{
		this.moduleNumber = moduleNumber;
		this.portNumber = portNumber;
		this.bus = bus;
	}

	@NotNull ComBus getBus()
	{
		return bus;
	}

	public @NotNull ComBusType getType()
	{
		return bus.getType();
	}

	@Override
	public String toString()
	{
		return "module " + moduleNumber + " port " + portNumber + ": " + bus.getType();
	}
}
