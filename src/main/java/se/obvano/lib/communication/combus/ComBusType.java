package se.obvano.lib.communication.combus;

/**
 * What kind of traffic a bus carries.
 */
public enum ComBusType
{
	/** IFSF messages over a LON network. */
	IFSF_LON,
	/** A plain byte stream, as on a serial line. */
	GENERIC_SERIAL
}
