package se.obvano.lib.communication.remotehw;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.MemoryGpio;
import se.obvano.jfs.lib.logging.Logging;

/**
 * A hardware layer without a device: the GPIO lines are held in memory and the CAN bus hands each
 * frame to every other party (transceiver) on it.
 */
public final class MockupHardwareLayer implements HardwareLayer
{
	private static final Logging LOGGING = Logging.getInstance(MockupHardwareLayer.class.getName());

	private final @NotNull Gpio gpio = new MemoryGpio();
	private final @NotNull CANBus canBus;

	/**
	 * @param bufferSize the number of frames each transceiver queues at most
	 */
	public MockupHardwareLayer(final int bufferSize)
	{
		canBus = new CANBus(bufferSize)
		{
			@Override
			protected void connect()
			{
				// No device: the bus is always available.
			}

			@Override
			protected void transmit(final @NotNull CANTransceiver from, final @NotNull CanMessage msg)
			{
				LOGGING.debug("CAN frame " + msg, "transmit()");
				deliver(from, msg);
			}
		};
	}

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
