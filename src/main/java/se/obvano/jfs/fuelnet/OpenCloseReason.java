package se.obvano.jfs.fuelnet;

/**
 * Why a fuel point was opened or closed.
 */
public enum OpenCloseReason
{
	CONFIGURATION
}
