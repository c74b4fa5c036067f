package se.obvano.jfs.fuelnet.configuration;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.fuelpoint.DeviceDetectionMode;

/**
 * The configuration of one fuel point: its id, its dispenser, the protocol the dispenser speaks
 * and where its device is found.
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

	private FuelPointConfiguration(final int id, final int dispenserId, final @NotNull String customerLabel, final @NotNull DispenserProtocol protocol,
			final @NotNull DeviceDetectionMode detectionMode, final int moduleNumber, final int portNumber, final int deviceAddress, final boolean enabled)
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
	}

	/**
	 * Returns a configuration held in memory only.
	 */
	public static @NotNull FuelPointConfiguration createMemoryConfiguration(final int id, final int dispenserId, final @NotNull String customerLabel,
			final @NotNull DispenserProtocol protocol, final @NotNull DeviceDetectionMode detectionMode, final int moduleNumber, final int portNumber,
			final int deviceAddress, final boolean enabled)
	{
		return new FuelPointConfiguration(id, dispenserId, customerLabel, protocol, detectionMode, moduleNumber, portNumber, deviceAddress, enabled);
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
		return "FP" + id + " '" + customerLabel + "' dispenser " + dispenserId + ' ' + protocol + ' ' + detectionMode + " module " + moduleNumber
				+ " port " + portNumber + " address " + deviceAddress + (enabled ? "" : " disabled");
	}
}
