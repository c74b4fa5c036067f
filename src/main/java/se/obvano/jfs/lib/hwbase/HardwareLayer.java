package se.obvano.jfs.lib.hwbase;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;

/**
 * The hardware a program talks to: one CAN bus and one set of GPIO lines.
 */
public interface HardwareLayer
{
	/**
	 * Returns the CAN bus of this layer (always the same object).
	 */
	@NotNull CANBus getCANBus();

	/**
	 * Returns the GPIO lines of this layer (always the same object).
	 */
	@NotNull Gpio getGPIO();
}
