package se.obvano.jfs.fns.communication.dart.level3;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.jfs.lib.logging.Logging;

/**
 * A DART level 3 transaction: transaction number, length and data. Named as the pump sends it
 * (DC1 pump status, DC2 filled volume and amount, DC3 nozzle status and filling price).
 */
public class DartLvl3Message implements FuelPointMessage
{
	public static final int	PUMP_STATUS						= 1;
	public static final int	FILLED_VOLUME_AND_AMOUNT		= 2;
	public static final int	NOZZLE_STATUS_AND_FILLING_PRICE	= 3;

	private static final String[] STATUS_NAMES = {"PUMP NOT PROGRAMMED", "RESET", "AUTHORIZED", "3", "FILLING",
			"FILLING COMPLETED", "MAX AMOUNT/VOLUME REACHED", "SWITCHED OFF"};

	private final int				transaction;
	private final @NotNull byte[]	data;

	public DartLvl3Message(final int transaction, final @NotNull byte[] data)
	{
		this.transaction = transaction;
		this.data = data.clone();
	}

	public int getTransaction()
	{
		return transaction;
	}

	public @NotNull byte[] getData()
	{
		return data.clone();
	}

	@Override
	public @NotNull byte[] getAsBytes()
	{
		final byte[] bytes = new byte[data.length + 2];
		bytes[0] = (byte) transaction;
		bytes[1] = (byte) data.length;
		System.arraycopy(data, 0, bytes, 2, data.length);
		return bytes;
	}

	/**
	 * Returns the name of a pump status (DC1).
	 */
	public static @NotNull String statusName(final int status)
	{
		return status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : Integer.toString(status);
	}

	@Override
	public String toString()
	{
		if (transaction == PUMP_STATUS && data.length == 1)
		{
			return "DC1 pump status: " + statusName(data[0] & 0xFF);
		}
		if (transaction == FILLED_VOLUME_AND_AMOUNT && data.length == 8)
		{
			return "DC2 filled volume " + bcd(0, 4) + ", amount " + bcd(4, 4);
		}
		if (transaction == NOZZLE_STATUS_AND_FILLING_PRICE && data.length == 4)
		{
			return "DC3 price " + bcd(0, 3) + ", nozzle " + (data[3] & 0x0F) + ((data[3] & 0x10) != 0 ? " out" : " in");
		}
		return "transaction " + transaction + " [" + Logging.bytesToHex(data) + ']';
	}

	/**
	 * The packed BCD digits of the given bytes, most significant first.
	 */
	private @NotNull String bcd(final int offset, final int length)
	{
		final StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++)
		{
			Logging.byteToHex(data[i], sb);
		}
		return sb.toString();
	}
}
