package se.obvano.jfs.lib.hwbase.gpio;

import org.jetbrains.annotations.NotNull;

/**
 * The GPIO lines of a hardware layer, addressed by pin number.
 */
public interface Gpio
{
	/**
	 * Drives the line to the given level.
	 */
	void setPinState(int pin, @NotNull State state) throws GPIOException;

	/**
	 * Reads the level of the line.
	 */
	@NotNull State getPinState(int pin) throws GPIOException;
}
