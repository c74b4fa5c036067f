package se.obvano.jfs.fns;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.Platform;
import se.obvano.lib.system.PlatformType;

/**
 * Which GPIO line drives which FNS output: module power, the address pulse line, the status LED and
 * the 7-segment LED (segments a to g and the dot). One subclass per board.
 */
public abstract class FnsGpioMapping
{
	private final int modulePowerPin;
	private final int addressPulsePin;
	private final int statusLedPin;
	private final @NotNull int[] ledSegmentPins;
	private final int ledDotPin;

	protected FnsGpioMapping(final int modulePowerPin, final int addressPulsePin, final int statusLedPin,
							 final @NotNull int[] ledSegmentPins, final int ledDotPin)
	{
		if (ledSegmentPins.length != 7)
		{
			throw new IllegalArgumentException("A 7-segment LED needs 7 segment pins");
		}
		this.modulePowerPin = modulePowerPin;
		this.addressPulsePin = addressPulsePin;
		this.statusLedPin = statusLedPin;
		this.ledSegmentPins = ledSegmentPins.clone();
		this.ledDotPin = ledDotPin;
	}

	/**
	 * The lines numbered in order from 1, as the FuelNet bridge and the remote hardware server
	 * number them: module power 1, address pulse 2, status LED 3, segments a-g 4-10, dot 11.
	 */
	public static @NotNull FnsGpioMapping STRAIGHT_MAP()
	{
		return new StraightMap();
	}

	/**
	 * Returns the mapping of the board the program runs on: the ITC board's sysfs lines on the ITC
	 * platform, else the straight map.
	 */
	public static @NotNull FnsGpioMapping detect()
	{
		return Platform.getInstance().getPlatformType() == PlatformType.ITC ? new ItcMap() : STRAIGHT_MAP();
	}

	public int getModulePowerPin()
	{
		return modulePowerPin;
	}

	public int getAddressPulsePin()
	{
		return addressPulsePin;
	}

	public int getStatusLedPin()
	{
		return statusLedPin;
	}

	/**
	 * Returns the line of a segment, 0 = a to 6 = g.
	 */
	public int getLedSegmentPin(final int segment)
	{
		return ledSegmentPins[segment];
	}

	public int getLedDotPin()
	{
		return ledDotPin;
	}

	/** Lines numbered in order from 1. */
	static final class StraightMap extends FnsGpioMapping
	{
		StraightMap()
		{
			super(1, 2, 3, new int[] {4, 5, 6, 7, 8, 9, 10}, 11);
		}
	}

	/** The sysfs GPIO numbers of the ITC board. */
	static final class ItcMap extends FnsGpioMapping
	{
		ItcMap()
		{
			super(32, 33, 34, new int[] {40, 41, 42, 43, 44, 45, 46}, 47);
		}
	}
}
