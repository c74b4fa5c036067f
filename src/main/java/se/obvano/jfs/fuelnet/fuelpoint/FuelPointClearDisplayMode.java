package se.obvano.jfs.fuelnet.fuelpoint;

/**
 * Whether a fuel point clears its display after a filling.
 */
public enum FuelPointClearDisplayMode
{
	/** The display keeps the last filling. */
	DONT_CLEAR
}
