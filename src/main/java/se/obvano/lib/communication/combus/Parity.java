package se.obvano.lib.communication.combus;

/**
 * The parity bit of a serial character.
 */
public enum Parity
{
	NONE,
	ODD
}
