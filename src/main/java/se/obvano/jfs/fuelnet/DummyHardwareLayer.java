package se.obvano.jfs.fuelnet;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.MemoryGpio;
import se.obvano.jfs.lib.logging.Logging;

/**
 * A hardware layer without a device: the GPIO lines keep their levels in memory and every CAN
 * frame sent is dropped (no transceiver ever receives one).
 */
public final class DummyHardwareLayer implements HardwareLayer
{
	private static final Logging LOGGING = Logging.getInstance(DummyHardwareLayer.class.getName());

	private final @NotNull Gpio gpio = new MemoryGpio();
	private final @NotNull CANBus canBus = new CANBus(1)
	{
		@Override
		protected void connect()
		{
			// Nothing to connect to: the bus is always available.
		}

		@Override
		protected void transmit(final @NotNull CANTransceiver from, final @NotNull CanMessage msg)
		{
			LOGGING.debug("Dropped CAN frame " + msg, "transmit()");
		}
	};

	@Override
	public @NotNull CANBus getCANBus()
	{
		return canBus;
	}

	@Override
	public @NotNull Gpio getGPIO()
	{
		return gpio;
	}
}
