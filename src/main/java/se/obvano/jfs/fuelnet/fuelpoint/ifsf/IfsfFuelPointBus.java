package se.obvano.jfs.fuelnet.fuelpoint.ifsf;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.configuration.DispenserProtocol;
import se.obvano.jfs.fuelnet.configuration.FuelPointConfiguration;
import se.obvano.jfs.fuelnet.fuelpoint.FuelPointBus;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.communication.ifsflon.IfsfLon;
import se.obvano.lib.communication.lon.Lon;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * A LON network with IFSF dispensers on it, reached through the com bus of a LON interface, where
 * the FNS is the IFSF controller node {@value #CONTROLLER_SUBNET}.{@value #CONTROLLER_NODE}.
 */
public final class IfsfFuelPointBus implements FuelPointBus
{
	/** The IFSF subnet of controllers. */
	public static final int CONTROLLER_SUBNET = 2;
	public static final int CONTROLLER_NODE = 1;
	private static final Map<ComBus, IfsfFuelPointBus> BUSES = new HashMap<>();

	private final @NotNull IfsfLon ifsfLon;

	private IfsfFuelPointBus(final @NotNull ComBus comBus)
	{
		ifsfLon = new IfsfLon(new Lon(comBus, CONTROLLER_SUBNET, CONTROLLER_NODE));
	}

	/**
	 * Returns the IFSF bus on the com bus, the same one for every fuel point on it.
	 *
	 * @throws InvalidArgumentException for a com bus that is not IFSF_LON or a fuel point that is
	 * not IFSF on LON
	 */
	public static @NotNull IfsfFuelPointBus getBus(final @NotNull ComBus comBus, final @NotNull FuelPointConfiguration configuration) throws InvalidArgumentException
	{
		if (comBus.getType() != ComBusType.IFSF_LON)
		{
			throw new InvalidArgumentException("Not an IFSF LON com bus: " + comBus.getType());
		}
		check(configuration);
		synchronized (BUSES)
		{
			return BUSES.computeIfAbsent(comBus, IfsfFuelPointBus::new);
		}
	}

	private static void check(final @NotNull FuelPointConfiguration configuration) throws InvalidArgumentException
	{
		if (configuration.getDispenserProtocol() != DispenserProtocol.IFSF || configuration.getIfsfNode() == null)
		{
			throw new InvalidArgumentException("Not an IFSF fuel point on LON: " + configuration);
		}
	}

	@Override
	public @NotNull IfsfFuelPointComBus createFuelPointComBus(final @NotNull FuelPointConfiguration configuration) throws InvalidArgumentException
	{
		check(configuration);
		return new IfsfFuelPointComBus(ifsfLon.getCreateDevice(configuration.getIfsfNode()));
	}
}
