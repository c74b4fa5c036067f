package se.obvano.lib.communication.combus;

/**
 * The bit rates a serial bus can be set to.
 */
public enum BitRate
{
	B1200(1200),
	B9600(9600),
	B19200(19200),
	B38400(38400);

	private final int bps;

	BitRate(final int bps)
	{
		this.bps = bps;
	}

	/**
	 * Returns the rate in bits per second.
	 */
	public int getBPS()
	{
		return bps;
	}

	/**
	 * Returns the bit rate of the given bits per second.
	 *
	 * @throws IllegalArgumentException when no bit rate has that value
	 */
	public static BitRate getFromBps(final int bps)
	{
		for (final BitRate rate : values())
		{
			if (rate.bps == bps)
			{
				return rate;
			}
		}
		throw new IllegalArgumentException("Unsupported bit rate: " + bps);
	}
}
