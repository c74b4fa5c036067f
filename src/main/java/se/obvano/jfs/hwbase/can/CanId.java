package se.obvano.jfs.hwbase.can;

/**
 * The 11-bit identifier of a CAN frame. On the FuelNet bus bit 10 is set on frames from the FNS,
 * bits 5-9 hold the module number, bits 2-4 the port (7 = the module itself) and bits 0-1 the
 * message type.
 */
public final class CanId
{
	/** Bit 10: the frame comes from the FNS (the server) and is meant for a module. */
	public static final int FROM_FNS = 0x400;
	/** The largest standard (11-bit) identifier. */
	public static final int MAX = 0x7FF;

	private final int rawCanId;

	public CanId(final int rawCanId)
	{
		if (rawCanId < 0 || rawCanId > MAX)
		{
			throw new IllegalArgumentException("CAN id out of range: " + rawCanId);
		}
		this.rawCanId = rawCanId;
	}

	public int getRawCanId()
	{
		return rawCanId;
	}

	/**
	 * Returns true for frames sent by the FNS, false for frames from a module to the FNS.
	 */
	public boolean isFromFns()
	{
		return (rawCanId & FROM_FNS) != 0;
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof CanId && ((CanId) o).rawCanId == rawCanId;
	}

	@Override
	public int hashCode()
	{
		return rawCanId;
	}

	@Override
	public String toString()
	{
		return String.format("0x%03X", rawCanId);
	}
}
