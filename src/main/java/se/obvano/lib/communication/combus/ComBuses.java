package se.obvano.lib.communication.combus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.file.cdl.CDLProtocol;

/**
 * The buses of the ports of the modules, by module number and port number (1 = the first port).
 */
public final class ComBuses
{
	/** By module number and port number in one key, so in module and port order. */
	private final @NotNull Map<Long, ComBusView> views = new TreeMap<>();
	private final @NotNull Map<Long, ComBus> buses = new TreeMap<>();

	/**
	 * Adds the bus of a port.
	 */
	public void add(final int moduleNumber, final int portNumber, final @NotNull ComBus bus)
	{
		buses.put(key(moduleNumber, portNumber), bus);
		views.put(key(moduleNumber, portNumber), new ComBusView(moduleNumber, portNumber, bus));
	}

	/**
	 * Returns the bus of the port, to be used for the protocol (which its com dumps name).
	 *
	 * @throws ComBusNotAvailableException when there is no such module or port
	 */
	public @NotNull ComBus getComBus(final int moduleNumber, final int portNumber, final @NotNull CDLProtocol protocol)
		throws ComBusNotAvailableException
	{
		final ComBus bus = buses.get(key(moduleNumber, portNumber));
		if (bus == null)
		{
			throw new ComBusNotAvailableException("No com bus on module " + moduleNumber + " port " + portNumber);
		}
		bus.setProtocol(protocol);
		return bus;
	}

	/**
	 * Returns a view of every bus, by module and port.
	 */
	public @NotNull List<ComBusView> getComBusViews()
	{
		return new ArrayList<>(views.values());
	}

	/**
	 * Returns the buses of the type, by module and port.
	 */
	public @NotNull List<ComBus> getComBuses(final @NotNull ComBusType type)
	{
		final List<ComBus> list = new ArrayList<>();
		for (final ComBus bus : buses.values())
		{
			if (bus.getType() == type)
			{
				list.add(bus);
			}
		}
		return list;
	}

	private static long key(final int moduleNumber, final int portNumber)
	{
		return ((long) moduleNumber << 32) + portNumber;
	}
}
