package se.obvano.lib.integrity;

import org.jetbrains.annotations.NotNull;

/**
 * A 16-bit checksum; the last calculated value is read as its low and high byte.
 */
public abstract class Checksum16
{
	private int checksum;

	/**
	 * Returns a calculator of the given kind.
	 */
	public static @NotNull Checksum16 getInstance(final @NotNull CheckSum16Type type)
	{
		switch (type)
		{
			case CRC16:
				return new Checksum16()
				{
					@Override
					protected int calculate(final @NotNull byte[] data)
					{
						int crc = 0;
						for (final byte b : data)
						{
							crc ^= b & 0xFF;
							for (int bit = 0; bit < 8; bit++)
							{
								crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
							}
						}
						return crc;
					}
				};
			default:
				return new Checksum16()
				{
					@Override
					protected int calculate(final @NotNull byte[] data)
					{
						int sum1 = 0;
						int sum2 = 0;
						for (final byte b : data)
						{
							sum1 = (sum1 + (b & 0xFF)) % 255;
							sum2 = (sum2 + sum1) % 255;
						}
						return (sum2 << 8) | sum1;
					}
				};
		}
	}

	protected abstract int calculate(@NotNull byte[] data);

	/**
	 * Calculates the checksum of the data and returns it.
	 */
	public int calculateChecksum(final @NotNull byte[] data)
	{
		checksum = calculate(data);
		return checksum;
	}

	public byte getLowChecksum()
	{
		return (byte) checksum;
	}

	public byte getHighChecksum()
	{
		return (byte) (checksum >> 8);
	}
}
