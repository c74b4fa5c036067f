package se.obvano.jfs.fuelnet.configuration;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fuelnet.fuelpoint.DeviceDetectionMode;
import se.obvano.lib.communication.ifsflon.IfsfLonNodeAddress;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * The configuration of one fuel point: its id, its dispenser, the protocol the dispenser speaks,
 * where its device is found (a module port and device address, or an IFSF node on LON) and its
 * nozzles.
 */
public final class FuelPointConfiguration
{
	private final int							id;
	private final int							dispenserId;
	private final @NotNull String				customerLabel;
	private final @NotNull DispenserProtocol	protocol;
	private final @NotNull DeviceDetectionMode	detectionMode;
	private final int							moduleNumber;
	private final int							portNumber;
	private final int							deviceAddress;
	private final boolean						enabled;
	private final @Nullable IfsfLonNodeAddress	ifsfNode;
	private final @NotNull List<NozzleConfiguration>	nozzles	= new ArrayList<>();

	private FuelPointConfiguration(final int id, final int dispenserId, final @NotNull String customerLabel, final @NotNull DispenserProtocol protocol,
			final @NotNull DeviceDetectionMode detectionMode, final int moduleNumber, final int portNumber, final int deviceAddress, final boolean enabled,
			final @Nullable IfsfLonNodeAddress ifsfNode)
	{
		this.id = id;
		this.dispenserId = dispenserId;
		this.customerLabel = customerLabel;
		this.protocol = protocol;
		this.detectionMode = detectionMode;
		this.moduleNumber = moduleNumber;
		this.portNumber = portNumber;
		this.deviceAddress = deviceAddress;
		this.enabled = enabled;
		this.ifsfNode = ifsfNode;
	}

	/**
	 * Returns a configuration held in memory only.
	 */
	public static @NotNull FuelPointConfiguration createMemoryConfiguration(final int id, final int dispenserId, final @NotNull String customerLabel,
			final @NotNull DispenserProtocol protocol, final @NotNull DeviceDetectionMode detectionMode, final int moduleNumber, final int portNumber,
			final int deviceAddress, final boolean enabled)
	{
		return new FuelPointConfiguration(id, dispenserId, customerLabel, protocol, detectionMode, moduleNumber, portNumber, deviceAddress, enabled, null);
	}

	/**
	 * Returns a configuration held in memory only of a fuel point whose device is the IFSF node
	 * lonSubnet.lonNode.
	 */
	public static @NotNull FuelPointConfiguration createIfsfMemConf(final int id, final int dispenserId, final @NotNull String customerLabel,
			final @NotNull DispenserProtocol protocol, final @NotNull DeviceDetectionMode detectionMode, final int lonSubnet, final int lonNode,
			final boolean enabled)
	{
		return new FuelPointConfiguration(id, dispenserId, customerLabel, protocol, detectionMode, 0, 0, 0, enabled,
				new IfsfLonNodeAddress(lonSubnet, lonNode));
	}

	/**
	 * Adds a nozzle, 1 to 8.
	 *
	 * @throws InvalidArgumentException for another number or a nozzle the fuel point has
	 */
	public synchronized @NotNull NozzleConfiguration addNozzle(final int nozzleId) throws InvalidArgumentException
	{
		if (nozzleId < 1 || nozzleId > 8 || nozzles.stream().anyMatch(n -> n.getNozzleId() == nozzleId))
		{
			throw new InvalidArgumentException("Nozzle " + nozzleId + " can't be added to FP" + id);
		}
		final NozzleConfiguration nozzle = new NozzleConfiguration(nozzleId);
		nozzles.add(nozzle);
		return nozzle;
	}

	public synchronized @NotNull List<NozzleConfiguration> getNozzles()
	{
		return new ArrayList<>(nozzles);
	}

	/**
	 * Returns the IFSF node of the device, null for a fuel point not on LON.
	 */
	public @Nullable IfsfLonNodeAddress getIfsfNode()
	{
		return ifsfNode;
	}

	public int getId()
	{
		return id;
	}

	public @NotNull DispenserProtocol getDispenserProtocol()
	{
		return protocol;
	}

	public int getDeviceAddress()
	{
		return deviceAddress;
	}

	@Override
	public String toString()
	{
		return "FP" + id + " '" + customerLabel + "' dispenser " + dispenserId + ' ' + protocol + ' ' + detectionMode
				+ (ifsfNode != null ? " node " + ifsfNode : " module " + moduleNumber + " port " + portNumber + " address " + deviceAddress) + (enabled ? "" : " disabled");
	}
}
