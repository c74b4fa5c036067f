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

	/**
	 * Adds the bus of a port.
	 */
	public void add(final int moduleNumber, final int portNumber, final @NotNull ComBus bus)
	{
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
		final ComBusView view = views.get(key(moduleNumber, portNumber));
		if (view == null)
		{
			throw new ComBusNotAvailableException("No com bus on module " + moduleNumber + " port " + portNumber);
		}
		view.getBus().setProtocol(protocol);
		return view.getBus();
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
		for (final ComBusView view : views.values())
		{
			if (view.getType() == type)
			{
				list.add(view.getBus());
			}
		}
		return list;
	}

	private static long key(final int moduleNumber, final int portNumber)
	{
		return ((long) moduleNumber << 32) + portNumber;
	}
}
