package se.obvano.jfs.lib.hwbase.gpio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;

/**
 * GPIO lines held in memory, for layers without a device: every line starts LOW and keeps the
 * last level set on it.
 */
public final class MemoryGpio implements Gpio
{
	private static final Logging LOGGING = Logging.getInstance(MemoryGpio.class.getName());

	private final Map<Integer, State> pins = new ConcurrentHashMap<>();

	@Override
	public void setPinState(final int pin, final @NotNull State state)
	{
		if (pins.put(pin, state) != state)
		{
			LOGGING.debug("GPIO pin " + pin + " set " + state, "setPinState()");
		}
	}

	@Override
	public @NotNull State getPinState(final int pin)
	{
		return pins.getOrDefault(pin, State.LOW);
	}
}
