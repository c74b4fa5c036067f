package se.obvano.jfs.fuelnet.fuelpoint;

/**
 * The main state of a fuel point, as the IFSF fuel point states name them.
 */
public enum FuelPointState
{
	INOPERATIVE,
	CLOSED,
	IDLE,
	CALLING,
	AUTHORISED,
	STARTED,
	SUSPENDED_STARTED,
	FUELLING,
	SUSPENDED_FUELLING
}
