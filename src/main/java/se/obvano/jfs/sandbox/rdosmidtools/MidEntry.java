/*
 * Turns one fixed-layout, little-endian record of up to 128 bytes into a transaction object, or
 * gives null when the record cannot be read. parseEntry first tries the version 1 layout, with an
 * MD5 over its first 84 bytes stored at bytes 84 to 99. If that hash does not match, it rewinds
 * and tries the version 2 layout, with an MD5 over its first 88 bytes stored at bytes 88 to 103.
 * Both parsers copy the record into one static scratch buffer, so they lock a shared mutex. The
 * constructor reads the ten-int header common to both layouts, and the parser then reads the
 * version-specific tail and scales the raw integer amounts by their decimal counts.
 */
package se.obvano.jfs.sandbox.rdosmidtools;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.lib.integrity.Hash;
import se.obvano.lib.text.Text;

/**
 * This class represents an entry of a RDOS MID entry.
 */
public final class MidEntry
{
	/**
	 * Buffer to use when parsing the content of a MID entry.
	 */
	protected final static byte[] buffer = new byte[128];
	/** Used for synchronization on shared data. */
	private final static Object mutex = new Object() {};

	/**
	 * Holds 1 or 2, matching the layout whose hash check passed.
	 */
	private final int version;
	private final boolean isValid;
	private final int legalTransactionId;
	private final int transactionSequenceNumber;
	/**
	 * The four times hold milliseconds since the epoch, converted from the record's seconds.
	 */
	private final long transactionStartTime;
	private final long flowStartTime;
	private final long flowEndTime;
	private final long transactionEndTime;
	private final int fuelPointNr;

	/**
	 * Holds the raw integer from the record until setNumberOfVolumeDecimals scales it; amount and
	 * price follow the same pattern.
	 */
	@NotNull
	private BigDecimal volume;
	@NotNull
	private BigDecimal amount;
	@NotNull
	private BigDecimal price;
	@NotNull
	private BigDecimal expectedPrice;
	private int pulseErrors;
	private int nozzleId;
	@NotNull
	private String productName;
	@NotNull
	private String productUnit;
	/**
	 * The MD5 computed over the record's leading bytes, which equalled the copy stored in the
	 * record.
	 */
	@NotNull
	private final byte[] md5;

	//=========================================================================

	/**
	 * Create the MID entry (if possible).
	 *
	 * @param transactionId the ID for the transaction.
	 * @param data          the data to use when constructing the entry.
	 * @return an instance of this class, or <code>null</code>.
	 */
	@Nullable
	public static MidEntry parseEntry(long transactionId, @NotNull final ByteBuffer data)
	{
		// Any failure while parsing is reported to the console and turns into null instead of
		// stopping the caller.
		try
		{
			final int startPosition = data.position();
			// The byte order is set on the caller's buffer, so it stays little-endian after this
			// call.
			data.order(ByteOrder.LITTLE_ENDIAN);
			// The ID is narrowed to int here, because the entry stores it as an int.
			MidEntry entry = parseV1((int) transactionId, data);
			if (entry != null)
				return entry;
			// A failed version 1 check can leave the position partway through the stored hash, so
			// the buffer is rewound before version 2 reads from the record start.
			data.position(startPosition);
			entry = parseV2((int) transactionId, data);
			return entry;
		}
		catch (Exception e)
		{
			// A record shorter than the bytes a layout reads throws an underflow exception, and
			// that exception ends up here as null.
			System.out.println("Unexpected error when parsing MID data: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	//*************************************************************************

	/**
	 * Create the MID entry (if possible).
	 *
	 * @param transactionId the ID for the transaction.
	 * @param data          the data to use when constructing the entry.
	 * @return an instance of this class, or <code>null</code>.
	 */
	@Nullable
	private static MidEntry parseV1(int transactionId, @NotNull final ByteBuffer data)
	{
		final int startPosition = data.position();
		// 7 * 12 = 84, which is the header (40), five ints (20) and two 12-byte texts (24).
		final int md5Position = 7 * 12;
		final byte[] md5;
		synchronized (mutex)
		{
			// Copies the 84 hashed bytes plus the 16-byte stored hash, so the record must have at
			// least 100 bytes left.
			data.get(buffer, 0, 100);
			md5 = Hash.md5(buffer, 0, md5Position);
			// Jumps past the hashed bytes to the stored hash and compares it byte by byte.
			data.position(startPosition + md5Position);
			for (int i = 0; i < 16; i++)
			{
				if (md5[i] != data.get())
				{
					return null;
				}
			}

			// Rewinds so the constructor reads the header from the record start; the setters then
			// consume the fields in layout order and leave the position at the hash.
			data.position(startPosition);
			final MidEntry midEntry = new MidEntry(transactionId, data, md5, 1);
			// Pulses error
			midEntry.setPulseErrors(data.getInt());
			// Nozzle ID
			midEntry.setNozzleId(data.getInt());
			// volume decimals
			midEntry.setNumberOfVolumeDecimals(data.getInt());
			// amount decimals
			midEntry.setNumberOfAmountDecimals(data.getInt());
			// price decimals
			midEntry.setNumberOfPriceDecimals(data.getInt());
			// Product name
			midEntry.setProductName(getText(data, 12));
			midEntry.setProductUnit(getText(data, 12));
			return midEntry;
		}
	}
	//*************************************************************************

	/**
	 * Create the MID entry (if possible).
	 *
	 * @param transactionId the ID for the transaction.
	 * @param data          the data to use when constructing the entry.
	 * @return an instance of this class, or <code>null</code>.
	 */
	@Nullable
	private static MidEntry parseV2(int transactionId, @NotNull final ByteBuffer data)
	{
		final int startPosition = data.position();
		// 88 is the version 1 size plus one extra int (the expected price) right after the header.
		final int md5Position = 88;
		final byte[] md5;
		synchronized (mutex)
		{
			data.get(buffer, 0, 104);
			md5 = Hash.md5(buffer, 0, md5Position);
			data.position(startPosition + md5Position);
			for (int i = 0; i < 16; i++)
			{
				if (md5[i] != data.get())
				{
					return null;
				}
			}

			data.position(startPosition);
			final MidEntry midEntry = new MidEntry(transactionId, data, md5, 2);
			// The expected price sits right after the header, so it is read first, but it is
			// scaled only once the price decimal count is known.
			final BigDecimal expectedPrice = new BigDecimal(data.getInt());
			// Pulses error
			midEntry.setPulseErrors(data.getInt());
			// Nozzle ID
			midEntry.setNozzleId(data.getInt());
			// volume decimals
			midEntry.setNumberOfVolumeDecimals(data.getInt());
			// amount decimals
			midEntry.setNumberOfAmountDecimals(data.getInt());
			// price decimals
			int numPriceDecimals = data.getInt();
			midEntry.setNumberOfPriceDecimals(numPriceDecimals);
			// Expected price
			midEntry.setExpectedPrice(expectedPrice.movePointLeft(numPriceDecimals));
			// Product name
			midEntry.setProductName(getText(data, 12));
			midEntry.setProductUnit(getText(data, 12));
			return midEntry;
		}
	}

	//=========================================================================
	public MidEntry(int transactionId, @NotNull final ByteBuffer data, @NotNull final byte[] md5, int version)
	{
		// Version 1 never sets this, so such entries report zero with three decimals.
		expectedPrice = new BigDecimal("0.000");
		pulseErrors = 0;
		nozzleId = 0;
		productName = "";
		productUnit = "";
		this.md5 = md5;
		this.version = version;
		this.legalTransactionId = transactionId;
		// Any nonzero int counts as valid, not only 1.
		this.isValid = data.getInt() != 0;
		this.transactionSequenceNumber = data.getInt();
		// Result is in seconds, so we need to translate to millisecond epoch
		this.transactionStartTime = data.getInt() * 1000L;
		this.flowStartTime = data.getInt() * 1000L;
		this.flowEndTime = data.getInt() * 1000L;
		this.transactionEndTime = data.getInt() * 1000L;
		this.fuelPointNr = data.getInt();
		// Each raw value is scaled by a later setter call; reading 1234 with a decimal count of 2
		// gives 12.34.
		this.volume = new BigDecimal(data.getInt());
		this.amount = new BigDecimal(data.getInt());
		this.price = new BigDecimal(data.getInt());
	}
	//*************************************************************************

	protected void setNumberOfVolumeDecimals(int numberOfDecimals)
	{
		// The stored value counts the smallest unit, so the point moves left: 1234 with 2 decimals
		// becomes 12.34.
		this.volume = volume.movePointLeft(numberOfDecimals);
	}
	//*************************************************************************

	protected void setNumberOfAmountDecimals(int numberOfDecimals)
	{
		// Each call moves the point again, so each setter must run once per entry.
		this.amount = amount.movePointLeft(numberOfDecimals);
	}
	//*************************************************************************

	protected void setNumberOfPriceDecimals(int numberOfDecimals)
	{
		this.price = price.movePointLeft(numberOfDecimals);
	}
	//*************************************************************************

	public final boolean isValid()
	{
		return isValid;
	}
	//*************************************************************************

	public final int getLegalTransactionId()
	{
		return legalTransactionId;
	}
	//*************************************************************************

	public final int getSequenceNumber()
	{
		return transactionSequenceNumber;
	}
	//*************************************************************************

	public final long getTransactionStartTime()
	{
		return transactionStartTime;
	}
	//*************************************************************************

	@NotNull
	public final long getFlowStartTime()
	{
		return flowStartTime;
	}
	//*************************************************************************

	public final long getFlowEndTime()
	{
		return flowEndTime;
	}
	//*************************************************************************

	public final long getTransactionEndTime()
	{
		return transactionEndTime;
	}
	//*************************************************************************

	public final int getFuelPointNr()
	{
		return fuelPointNr;
	}
	//*************************************************************************

	@NotNull
	public final BigDecimal getVolume()
	{
		return volume;
	}
	//*************************************************************************

	@NotNull
	public final BigDecimal getAmount()
	{
		return amount;
	}
	//*************************************************************************

	@NotNull
	public final BigDecimal getPrice()
	{
		return price;
	}
	//*************************************************************************

	@NotNull
	public final BigDecimal getExpectedPrice()
	{
		return expectedPrice;
	}
	//*************************************************************************

	public final int getPulseErrors()
	{
		return pulseErrors;
	}
	//*************************************************************************

	public final int getNozzleId()
	{
		return nozzleId;
	}
	//*************************************************************************

	@NotNull
	public final String getProductName()
	{
		return productName;
	}
	//*************************************************************************

	@NotNull
	public final String getProductUnit()
	{
		return productUnit;
	}
	//*************************************************************************

	@NotNull
	public final byte[] getMd5()
	{
		return md5;
	}
	//*************************************************************************

	public final int getVersion()
	{
		return version;
	}
	//*************************************************************************

	protected final void setExpectedPrice(@NotNull BigDecimal expectedPrice)
	{
		// Only the version 2 parser calls this, after scaling by the price decimals.
		this.expectedPrice = expectedPrice;
	}
	//*************************************************************************

	protected final void setPulseErrors(int pulseErrors)
	{
		this.pulseErrors = pulseErrors;
	}
	//*************************************************************************

	protected final void setNozzleId(int nozzleId)
	{
		this.nozzleId = nozzleId;
	}
	//*************************************************************************

	protected final void setProductName(@NotNull String productName)
	{
		this.productName = productName;
	}
	//*************************************************************************

	protected final void setProductUnit(@NotNull String productUnit)
	{
		this.productUnit = productUnit;
	}

	//=========================================================================
	@NotNull
	protected static String getText(@NotNull final ByteBuffer data, int length)
	{
		// All length bytes are consumed even when the text ends early, so the following field
		// starts at a fixed offset.
		final byte[] textData = new byte[length];
		data.get(textData);
		// The text ends at the first null byte, if any
		int numberOfCharacters = textData.length;
		for (int i = 0; i < textData.length; i++)
		{
			if (textData[i] == 0)
			{
				numberOfCharacters = i;
				break;
			}
		}
		// For bytes 'A','B','C',0,… the result is "ABC"; with no zero byte, all twelve bytes are
		// decoded.
		return new String(textData, 0, numberOfCharacters, StandardCharsets.UTF_8);
	}
	//*************************************************************************

	@Override
	@NotNull
	public String toString()
	{
		// The stored milliseconds are shown as Date values, and the hash is shown as hexadecimal.
		return "MidEntry{" +
				"version=" + version +
				", isValid=" + isValid +
				", sequenceNumber=" + transactionSequenceNumber +
				", legalTransactionId=" + legalTransactionId +
				", transactionStartTime=" + new Date(transactionStartTime) +
				", flowStartTime=" + new Date(flowStartTime) +
				", flowEndTime=" + new Date(flowEndTime) +
				", transactionEndTime=" + new Date(transactionEndTime) +
				", fuelPointNr=" + fuelPointNr +
				", volume=" + volume +
				", amount=" + amount +
				", price=" + price +
				", expectedPrice=" + expectedPrice +
				", pulseErrors=" + pulseErrors +
				", nozzleId=" + nozzleId +
				", productName='" + productName + '\'' +
				", productUnit='" + productUnit + '\'' +
				", md5=" + Text.bytesToHex(md5, new boolean[0]) +
				'}';
	}
}
//*****************************************************************************
