package se.obvano.lib.communication.combus;

/**
 * The number of stop bits of a serial character.
 */
public enum StopBits
{
	ONE
}
