package se.obvano.lib.enumerations;

/**
 * An on or off state.
 */
public enum OnOff
{
	ON,
	OFF
}
