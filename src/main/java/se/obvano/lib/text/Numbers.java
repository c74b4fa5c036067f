package se.obvano.lib.text;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Number encodings.
 */
public final class Numbers
{
	private Numbers()
	{
	}

	/**
	 * Writes the digits of the value's unscaled form (999.00 gives 99900) as packed BCD, two
	 * digits a byte, right aligned in length bytes from offset; leading digits are zero.
	 * Digits that don't fit are dropped from the front.
	 */
	public static void toRightAlignedBCD(final @NotNull BigDecimal value, final @NotNull byte[] dest, final int offset, final int length)
	{
		final String digits = value.unscaledValue().abs().toString();
		int pos = digits.length() - 1;
		for (int i = offset + length - 1; i >= offset; i--)
		{
			final int low = pos >= 0 ? digits.charAt(pos--) - '0' : 0;
			final int high = pos >= 0 ? digits.charAt(pos--) - '0' : 0;
			dest[i] = (byte) ((high << 4) | low);
		}
	}
}
