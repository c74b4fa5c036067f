package se.obvano.lib;

/**
 * A restartable countdown of a fixed number of milliseconds, started when it is made.
 */
public final class Timer
{
	private final long	periodMs;
	private long		expiresAt;

	public Timer(final long periodMs)
	{
		this.periodMs = periodMs;
		reset();
	}

	/**
	 * Starts the countdown again from the full period.
	 */
	public synchronized void reset()
	{
		expiresAt = System.currentTimeMillis() + periodMs;
	}

	/**
	 * Returns the milliseconds left before expiry, 0 once expired.
	 */
	public synchronized long getRemainingTime()
	{
		return Math.max(0, expiresAt - System.currentTimeMillis());
	}

	/**
	 * Blocks until the timer has expired.
	 */
	public void waitUntilExpired() throws InterruptedException
	{
		long left;
		while ((left = getRemainingTime()) > 0)
		{
			Thread.sleep(left);
		}
	}
}
