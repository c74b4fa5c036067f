package se.obvano.jfs.fuelnet.fuelpoint;

/**
 * How the device of a fuel point is found.
 */
public enum DeviceDetectionMode
{
	/** At a fixed module, port and device address. */
	MODULE_PORT_ADDR,
	/** At its IFSF node address on the LON network. */
	LON
}
