package se.obvano.jfs.fns;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.itc.ITCHardwareLayer;
import se.obvano.jfs.fuelnet.DummyHardwareLayer;
import se.obvano.jfs.fuelnet.Platform;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.lib.hwbase.HardwareLayer;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.lib.communication.remotehw.RemoteHardwareLayer;

/**
 * The FNS board: its CAN bus and the GPIO outputs for module power, the address pulse, the status
 * LED and the 7-segment LED, driven through a {@link FnsGpioMapping}.
 */
public final class FNSHardwarePlatform
{
	/** The port of the remote hardware server. */
	public static final int REMOTE_HW_PORT = 33333;
	/** How long the address pulse line is held high. */
	public static final long ADDRESS_PULSE_MS = 300L;

	/**
	 * A digit on the 7-segment LED; bit 0 of the pattern is segment a, bit 6 segment g.
	 */
	public enum LEDValue
	{
		ZERO(0x3F),
		ONE(0x06),
		TWO(0x5B),
		THREE(0x4F),
		FOUR(0x66),
		FIVE(0x6D),
		SIX(0x7D),
		SEVEN(0x07),
		EIGHT(0x7F),
		NINE(0x6F);

		private final int segments;

		LEDValue(final int segments)
		{
			this.segments = segments;
		}

		/**
		 * Returns whether the segment (0 = a to 6 = g) is lit for this digit.
		 */
		public boolean isSegmentOn(final int segment)
		{
			return (segments & (1 << segment)) != 0;
		}
	}

	private final @NotNull HardwareLayer hardwareLayer;
	private final @NotNull FnsGpioMapping mapping;

	/**
	 * Uses the hardware of the platform (setting fuelnet.platform) and its detected GPIO mapping.
	 */
	public FNSHardwarePlatform()
	{
		this((FnsGpioMapping) null);
	}

	/**
	 * Uses the hardware of the platform: the remote hardware server (host from the setting
	 * remotehw.host, default 127.0.0.1) on a PC, the board's own CAN interface can0 and GPIO on
	 * the ITC board, no device on NONE.
	 *
	 * @param mapping the GPIO mapping, null for {@link FnsGpioMapping#detect()}
	 * @throws IllegalArgumentException when the platform setting is invalid
	 */
	public FNSHardwarePlatform(final @Nullable FnsGpioMapping mapping)
	{
		this(platformLayer(), mapping);
	}

	/**
	 * @param mapping the GPIO mapping, null for {@link FnsGpioMapping#detect()}
	 */
	public FNSHardwarePlatform(final @NotNull HardwareLayer hardwareLayer, final @Nullable FnsGpioMapping mapping)
	{
		this.hardwareLayer = hardwareLayer;
		this.mapping = mapping != null ? mapping : FnsGpioMapping.detect();
	}

	public @NotNull CANBus getCanBus()
	{
		return hardwareLayer.getCANBus();
	}

	public void setModulePowerOn() throws IOException
	{
		set(mapping.getModulePowerPin(), true);
	}

	public void setModulePowerOff() throws IOException
	{
		set(mapping.getModulePowerPin(), false);
	}

	public void setStatusLedOn() throws IOException
	{
		set(mapping.getStatusLedPin(), true);
	}

	public void setStatusLedOff() throws IOException
	{
		set(mapping.getStatusLedPin(), false);
	}

	/**
	 * Raises the address pulse line for {@link #ADDRESS_PULSE_MS} and lowers it again.
	 */
	public void sendAddressPulse() throws IOException
	{
		set(mapping.getAddressPulsePin(), true);
		try
		{
			Thread.sleep(ADDRESS_PULSE_MS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Address pulse interrupted");
		}
		finally
		{
			set(mapping.getAddressPulsePin(), false);
		}
	}

	/**
	 * Shows the digit on the 7-segment LED (the dot is left as it is).
	 */
	public void setLEDValue(final @NotNull LEDValue value) throws IOException
	{
		for (int segment = 0; segment < 7; segment++)
		{
			set(mapping.getLedSegmentPin(segment), value.isSegmentOn(segment));
		}
	}

	public void setLEDDotOn() throws IOException
	{
		set(mapping.getLedDotPin(), true);
	}

	public void setLEDDotOff() throws IOException
	{
		set(mapping.getLedDotPin(), false);
	}

	private void set(final int pin, final boolean on) throws IOException
	{
		hardwareLayer.getGPIO().setPinState(pin, on ? State.HIGH : State.LOW);
	}

	private static @NotNull HardwareLayer platformLayer()
	{
		switch (Platform.getInstance().getPlatformType())
		{
			case PC:
				return new RemoteHardwareLayer(System.getProperty("remotehw.host", "127.0.0.1"), REMOTE_HW_PORT);
			case ITC:
				return new ITCHardwareLayer("can0");
			default:
				return new DummyHardwareLayer();
		}
	}
}
