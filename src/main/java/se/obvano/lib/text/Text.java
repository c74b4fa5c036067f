package se.obvano.lib.text;

import org.jetbrains.annotations.NotNull;

/**
 * Hex and binary formatting.
 */
public final class Text
{
	private Text()
	{
	}

	/**
	 * Returns the value as hex with a 0x prefix and at least two digits, e.g. 0x45.
	 */
	public static @NotNull String toHex(final int value)
	{
		return String.format("0x%02X", value);
	}

	/**
	 * Returns the low 8 bits of the value as two hex digits.
	 */
	public static @NotNull String byteToHex(final int value)
	{
		return String.format("%02X", value & 0xFF);
	}

	/**
	 * Returns the byte as eight binary digits, the most significant first.
	 */
	public static @NotNull String byteToBinary(final byte value)
	{
		final StringBuilder sb = new StringBuilder(8);
		for (int bit = 7; bit >= 0; bit--)
		{
			sb.append(((value >> bit) & 1) != 0 ? '1' : '0');
		}
		return sb.toString();
	}

	/**
	 * Returns the bytes as hex. The optional flag says whether the bytes are separated by a
	 * space (the default) or written together.
	 */
	public static @NotNull String bytesToHex(final @NotNull byte[] data, final boolean... separated)
	{
		return bytesToHex(data, 0, data.length, separated.length == 0 || separated[0]);
	}

	/**
	 * Returns length bytes from offset as hex, separated by a space or written together.
	 */
	public static @NotNull String bytesToHex(final @NotNull byte[] data, final int offset, final int length, final boolean separated)
	{
		final StringBuilder sb = new StringBuilder(length * 3);
		for (int i = offset; i < offset + length; i++)
		{
			if (separated && i > offset)
			{
				sb.append(' ');
			}
			sb.append(byteToHex(data[i]));
		}
		return sb.toString();
	}
}
