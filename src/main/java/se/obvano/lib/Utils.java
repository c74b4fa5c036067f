package se.obvano.lib;

import org.jetbrains.annotations.NotNull;

/**
 * Small static helpers: threads, pauses and unsigned byte conversions.
 */
public final class Utils
{
	private Utils()
	{
	}

	/**
	 * Runs the runnable on a new thread with the given name.
	 */
	public static void fork(final @NotNull String name, final @NotNull Runnable runnable)
	{
		new Thread(runnable, name).start();
	}

	/**
	 * Sleeps the given number of milliseconds. An interrupt ends the pause early and is kept
	 * on the thread.
	 */
	public static void pause(final long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the low 8 bits of the value as a byte (0..255 becomes -128..127 where needed).
	 */
	public static byte unsignedByte(final int value)
	{
		return (byte) value;
	}

	/**
	 * Returns the byte as its unsigned value, 0..255.
	 */
	public static int unsignedByte(final byte value)
	{
		return value & 0xFF;
	}

	/**
	 * Returns the byte as its unsigned value, 0..255.
	 */
	public static int unsignedInt(final byte value)
	{
		return value & 0xFF;
	}
}
