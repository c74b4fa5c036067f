package se.obvano.jfs.fns;

/**
 * The unit a product is sold in. MID records store the ordinal: add new constants at the end.
 */
public enum StandardUnit
{
	UNKNOWN,
	LITER,
	M3,
	KILO,
	KILOWATT,
	PIECE
}
