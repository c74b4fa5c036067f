package se.obvano.jfs.fns;

/**
 * How a transaction is paid. MID records store the ordinal: add new constants at the end.
 */
public enum PayType
{
	UNKNOWN,
	DESK,
	CARD,
	RECIRCULATE
}
