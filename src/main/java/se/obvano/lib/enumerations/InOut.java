package se.obvano.lib.enumerations;

/**
 * A direction: in to or out from this side.
 */
public enum InOut
{
	IN,
	OUT
}
