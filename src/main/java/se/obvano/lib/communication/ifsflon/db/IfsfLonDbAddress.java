/*
 * Checks and holds a database address of up to 8 bytes. Equality and hash go by its bytes, so
 * equal addresses match as map keys, as in IfsfLonDbEntrySet. Callers only ever get a copy of the
 * bytes.
 */
package se.obvano.lib.communication.ifsflon.db;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.text.Text;

/**
 * The address of a database in an IFSF node (DB_Ad): 0 to 8 bytes, e.g. 22 10.
 */
public final class IfsfLonDbAddress
{
	private final @NotNull byte[] address;

	/**
	 * IllegalArgumentException for more than 8 bytes or a byte outside 0 to 255.
	 */
	public IfsfLonDbAddress(final @NotNull int[] address)
	{
		if (address.length > 8)
		{
			throw new IllegalArgumentException("A database address has at most 8 bytes: " + Arrays.toString(address));
		}
		this.address = new byte[address.length];
		for (int i = 0; i < address.length; i++)
		{
			// Each value must fit an unsigned byte; IfsfLonMessage.parse masks with 0xFF first, so
			// 0x80 arrives as 128, not -128.
			if (address[i] < 0 || address[i] > 255)
			{
				throw new IllegalArgumentException("Not a byte in a database address: " + address[i]);
			}
			this.address[i] = (byte) address[i];
		}
	}

	public @NotNull byte[] getAsBytes()
	{
		// A copy, so a caller cannot change an address already used as a map key.
		return address.clone();
	}

	@Override
	public boolean equals(final Object other)
	{
		return other instanceof IfsfLonDbAddress && Arrays.equals(((IfsfLonDbAddress) other).address, address);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(address);
	}

	@Override
	public String toString()
	{
		return Text.bytesToHex(address, true);
	}
}
