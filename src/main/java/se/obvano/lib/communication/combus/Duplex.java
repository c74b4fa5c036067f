package se.obvano.lib.communication.combus;

/**
 * Whether a serial line sends and receives at the same time (FULL) or in turn on one pair (HALF).
 */
public enum Duplex
{
	FULL,
	HALF
}
