package se.obvano.jfs.fuelnet.configuration;

/**
 * The protocol a dispenser speaks.
 */
public enum DispenserProtocol
{
	DART,
	IFSF
}
