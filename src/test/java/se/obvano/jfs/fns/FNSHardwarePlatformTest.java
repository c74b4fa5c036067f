/*
 * Tests FNSHardwarePlatform against two hardware layers: a DummyHardwareLayer whose GPIO pin
 * states are read back after each LED digit, and a recording layer that logs each setPinState call
 * as "pin=STATE". The first test expects segments a to g on pins 4 to 10 and the dot on pin 11.
 * The second expects the address pulse on pin 2 and the status LED, driven through LEDController,
 * on pin 3.
 */
package se.obvano.jfs.fns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import se.obvano.jfs.fuelnet.DummyHardwareLayer;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.State;

class FNSHardwarePlatformTest
{
	/** The lit segments of each digit, ZERO to NINE. */
	private static final String[] DIGITS = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};

	@Test
	void ledShowsTheSegmentsOfEachDigitAndKeepsTheDot() throws Exception
	{
		final DummyHardwareLayer layer = new DummyHardwareLayer();
		final FNSHardwarePlatform platform = new FNSHardwarePlatform(layer, FnsGpioMapping.STRAIGHT_MAP());
		// The dot is set once before the loop, so the check on pin 11 proves each digit change
		// leaves it lit.
		platform.setLEDDotOn();
		for (final FNSHardwarePlatform.LEDValue value : FNSHardwarePlatform.LEDValue.values())
		{
			platform.setLEDValue(value);
			final StringBuilder lit = new StringBuilder();
			for (int segment = 0; segment < 7; segment++)
			{
				// Segment a is pin 4 and g is pin 10, so ONE, whose segments are "bc", must light
				// only pins 5 and 6.
				if (layer.getGPIO().getPinState(4 + segment) == State.HIGH)
				{
					lit.append((char) ('a' + segment));
				}
			}
			// DIGITS is indexed by ordinal, so this holds only while LEDValue lists exactly ten
			// values, ZERO to NINE in that order.
			assertEquals(DIGITS[value.ordinal()], lit.toString(), value.name());
			assertEquals(State.HIGH, layer.getGPIO().getPinState(11), "dot");
		}
	}

	@Test
	void addressPulseRaisesAndLowersItsLineAndStatusLedFollowsTheController() throws Exception
	{
		final List<String> calls = new ArrayList<>();
		final DummyHardwareLayer dummy = new DummyHardwareLayer();
		final HardwareLayer recording = new HardwareLayer()
		{
			@Override
			public @NotNull CANBus getCANBus()
			{
				return dummy.getCANBus();
			}

			@Override
			public @NotNull Gpio getGPIO()
			{
				// A new Gpio is returned on every call, but all of them append to the same calls
				// list; reads always give LOW.
				return new Gpio()
				{
					@Override
					public void setPinState(final int pin, final @NotNull State state)
					{
						calls.add(pin + "=" + state);
					}

					@Override
					public @NotNull State getPinState(final int pin)
					{
						return State.LOW;
					}
				};
			}
		};
		final FNSHardwarePlatform platform = new FNSHardwarePlatform(recording, null);
		final long start = System.currentTimeMillis();
		platform.sendAddressPulse();
		assertEquals(List.of("2=HIGH", "2=LOW"), calls);
		// Elapsed time is taken around the whole call, so the pulse must keep its line high for at
		// least ADDRESS_PULSE_MS.
		assertEquals(true, System.currentTimeMillis() - start >= FNSHardwarePlatform.ADDRESS_PULSE_MS);

		calls.clear();
		// The list is cleared first, so only the status LED writes made through the controller are
		// compared.
		final LEDController controller = new LEDController(platform);
		controller.setStatusLed(true);
		controller.setStatusLed(false);
		assertEquals(List.of("3=HIGH", "3=LOW"), calls);
	}
}
