package se.obvano.jfs.lib.hwbase.gpio;

/**
 * The level of a GPIO line.
 */
public enum State
{
	LOW,
	HIGH
}
