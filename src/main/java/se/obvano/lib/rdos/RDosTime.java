package se.obvano.lib.rdos;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * RDOS binary time: the high 32 bits count hours from 0001-01-01 00:00 local time, the low 32
 * bits count 1/1,193,046 s within the hour.
 */
public final class RDosTime
{
	/** Ticks a second in the low word. */
	public static final long TICKS_PER_SECOND = 1_193_046L;

	private RDosTime()
	{
	}

	/**
	 * Returns the RDOS time given as its high (hours) and low (ticks) words as epoch
	 * milliseconds, rounded to the nearest millisecond.
	 */
	public static long RdosToTimestamp(final long msb, final long lsb)
	{
		final long hours = msb & 0xFFFF_FFFFL;
		final long ticks = lsb & 0xFFFF_FFFFL;
		final long hourStart = LocalDateTime.of(1, 1, 1, 0, 0)
											.plusHours(hours)
											.atZone(ZoneId.systemDefault())
											.toInstant()
											.toEpochMilli();
		return hourStart + (ticks * 1000L + TICKS_PER_SECOND / 2) / TICKS_PER_SECOND;
	}
}
