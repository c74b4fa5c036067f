package se.obvano.lib.system;

/**
 * The hardware the program runs on: none, a PC or the ITC board.
 */
public enum PlatformType
{
	NONE,
	PC,
	ITC
}
