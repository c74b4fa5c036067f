package se.obvano.lib.communication.combus;

/**
 * The number of data bits in a serial character.
 */
public enum DataBits
{
	EIGHT(8);

	private final int bits;

	DataBits(final int bits)
	{
		this.bits = bits;
	}

	/**
	 * Returns the number of bits.
	 */
	public int getBits()
	{
		return bits;
	}
}
