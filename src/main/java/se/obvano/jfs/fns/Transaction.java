/*
 * Holds one fuel transaction's authorization data and delivery results, and turns it into a
 * fixed-order binary record and back. The constructor fixes the id and hands the rest to start.
 * Setters then fill in the sequence id, delivery figures, flow times and the final flag as the
 * filling goes on. writeTo and readFrom must put and get the same fields in the same order and
 * widths, with enums stored as one-byte ordinals and each BigDecimal as an unscaled long plus an
 * int scale.
 */
package se.obvano.jfs.fns;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * One legal transaction: what was authorized and started on a fuel point and, once final, what
 * was delivered. The start time is the time the object was made.
 */
public class Transaction
{
	/** Longest product label a MID record holds, in UTF-8 bytes. */
	static final int MAX_LABEL_BYTES = 40;

	/**
	 * Fixed at construction; readFrom gets it by reading the record's first long before anything
	 * else.
	 */
	private final long transactionId;
	/**
	 * Neither the constructor nor start sets this, so it stays 0 until setSequenceId is called.
	 */
	private long sequenceId;
	private int dispenserId;
	private int fuelPointId;
	private byte nozzleId;
	private int productId;
	/**
	 * The MAX_LABEL_BYTES limit is checked only when the label is written. It counts UTF-8 bytes,
	 * so 20 two-byte letters such as ö already fill it.
	 */
	private @NotNull String productLabel = "";
	private int fuelMode;
	private int tankId;
	private @NotNull BigDecimal price = BigDecimal.ZERO;
	private @NotNull StandardUnit unit = StandardUnit.UNKNOWN;
	private long authToken;
	private @NotNull BigDecimal authorizedAmount = BigDecimal.ZERO;
	private @NotNull BigDecimal authorizedVolume = BigDecimal.ZERO;
	private int statusBitMask;
	private @NotNull PayType payType = PayType.UNKNOWN;
	private @NotNull BigDecimal volume = BigDecimal.ZERO;
	private @NotNull BigDecimal amount = BigDecimal.ZERO;
	private int averageTemperature;
	/**
	 * Only ever turned on: setFinal has no counterpart, and start leaves it as it is.
	 */
	private boolean isFinal;
	/**
	 * Taken when the object is made; readFrom replaces it with the stored start time.
	 */
	private long startTime = System.currentTimeMillis();
	private long flowStartTime;
	private long flowEndTime;

	public Transaction(final long transactionId, final int dispenserId, final int fuelPointId, final byte nozzleId, final int productId,
			final @NotNull String productLabel, final int fuelMode, final int tankId, final @NotNull BigDecimal price, final @NotNull StandardUnit unit,
			final long authToken, final @NotNull BigDecimal authorizedAmount, final @NotNull BigDecimal authorizedVolume, final int statusBitMask,
			final @NotNull PayType payType)
	{
		this.transactionId = transactionId;
		// start does not touch volume, amount, temperature, flow times, the final flag or the
		// start time, so those keep their field defaults here.
		start(dispenserId, fuelPointId, nozzleId, productId, productLabel, fuelMode, tankId, price, unit, authToken, authorizedAmount,
				authorizedVolume, statusBitMask, payType);
	}

	/**
	 * Sets what a transaction is started with.
	 */
	void start(final int dispenserId, final int fuelPointId, final byte nozzleId, final int productId, final @NotNull String productLabel,
			final int fuelMode, final int tankId, final @NotNull BigDecimal price, final @NotNull StandardUnit unit, final long authToken,
			final @NotNull BigDecimal authorizedAmount, final @NotNull BigDecimal authorizedVolume, final int statusBitMask, final @NotNull PayType payType)
	{
		this.dispenserId = dispenserId;
		this.fuelPointId = fuelPointId;
		this.nozzleId = nozzleId;
		this.productId = productId;
		this.productLabel = productLabel;
		this.fuelMode = fuelMode;
		this.tankId = tankId;
		this.price = price;
		this.unit = unit;
		this.authToken = authToken;
		this.authorizedAmount = authorizedAmount;
		this.authorizedVolume = authorizedVolume;
		this.statusBitMask = statusBitMask;
		this.payType = payType;
	}

	/**
	 * Writes the transaction as a MID record body at the buffer's position.
	 */
	void writeTo(final @NotNull ByteBuffer buffer) throws IOException
	{
		final byte[] label = productLabel.getBytes(StandardCharsets.UTF_8);
		if (label.length > MAX_LABEL_BYTES)
		{
			throw new IOException("Product label longer than " + MAX_LABEL_BYTES + " bytes: " + productLabel);
		}
		// The fixed part takes 80 bytes, the five decimals 60 more, and the label 1 plus up to 40,
		// so at most 181 in all. That fits the 252 bytes TransactionStore leaves before its
		// checksum; a smaller buffer raises BufferOverflowException.
		buffer.putLong(transactionId).putLong(sequenceId).putInt(dispenserId).putInt(fuelPointId).put(nozzleId).putInt(productId)
				.putInt(fuelMode).putInt(tankId).put((byte) unit.ordinal()).putLong(authToken).putInt(statusBitMask).put((byte) payType.ordinal())
				.putInt(averageTemperature).put((byte) (isFinal ? 1 : 0)).putLong(startTime).putLong(flowStartTime).putLong(flowEndTime);
		// Each decimal is written as its unscaled value and scale, so 19.95 goes out as 1995 and
		// 2. longValueExact throws ArithmeticException when the unscaled value does not fit in a
		// long.
		for (final BigDecimal value : new BigDecimal[] { price, authorizedAmount, authorizedVolume, volume, amount })
		{
			buffer.putLong(value.unscaledValue().longValueExact()).putInt(value.scale());
		}
		// The length fits in one byte because it was checked against 40 above.
		buffer.put((byte) label.length).put(label);
	}

	/**
	 * Reads a transaction written by writeTo from the buffer's position.
	 */
	static @NotNull Transaction readFrom(final @NotNull ByteBuffer buffer)
	{
		// The constructor's start values are placeholders. Every field is overwritten below in the
		// exact order writeTo put them, and the first long read is the transaction id.
		final Transaction t = new Transaction(buffer.getLong(), 0, 0, (byte) 0, 0, "", 0, 0, BigDecimal.ZERO, StandardUnit.UNKNOWN, 0, BigDecimal.ZERO,
				BigDecimal.ZERO, 0, PayType.UNKNOWN);
		t.sequenceId = buffer.getLong();
		t.dispenserId = buffer.getInt();
		t.fuelPointId = buffer.getInt();
		t.nozzleId = buffer.get();
		t.productId = buffer.getInt();
		t.fuelMode = buffer.getInt();
		t.tankId = buffer.getInt();
		// The byte is used as an ordinal index, so reordering StandardUnit or PayType constants
		// changes how stored records are read back.
		t.unit = StandardUnit.values()[buffer.get()];
		t.authToken = buffer.getLong();
		t.statusBitMask = buffer.getInt();
		t.payType = PayType.values()[buffer.get()];
		t.averageTemperature = buffer.getInt();
		t.isFinal = buffer.get() != 0;
		t.startTime = buffer.getLong();
		t.flowStartTime = buffer.getLong();
		t.flowEndTime = buffer.getLong();
		t.price = readDecimal(buffer);
		t.authorizedAmount = readDecimal(buffer);
		t.authorizedVolume = readDecimal(buffer);
		t.volume = readDecimal(buffer);
		t.amount = readDecimal(buffer);
		// The label comes last, after its one-byte length, matching the tail writeTo wrote.
		final byte[] label = new byte[buffer.get()];
		buffer.get(label);
		t.productLabel = new String(label, StandardCharsets.UTF_8);
		return t;
	}

	private static @NotNull BigDecimal readDecimal(final @NotNull ByteBuffer buffer)
	{
		// Reverses the pair written in writeTo: 1995 with scale 2 gives 19.95.
		return new BigDecimal(BigInteger.valueOf(buffer.getLong()), buffer.getInt());
	}

	public long getTransactionId()
	{
		return transactionId;
	}

	public long getSequenceId()
	{
		return sequenceId;
	}

	public void setSequenceId(final long sequenceId)
	{
		this.sequenceId = sequenceId;
	}

	public int getDispenserId()
	{
		return dispenserId;
	}

	public int getFuelPointId()
	{
		return fuelPointId;
	}

	public byte getNozzleId()
	{
		return nozzleId;
	}

	void setNozzleId(final byte nozzleId)
	{
		this.nozzleId = nozzleId;
	}

	public int getProductId()
	{
		return productId;
	}

	public @NotNull String getProductLabel()
	{
		return productLabel;
	}

	public int getFuelMode()
	{
		return fuelMode;
	}

	public int getTankId()
	{
		return tankId;
	}

	public @NotNull BigDecimal getPrice()
	{
		return price;
	}

	public void setPrice(final @NotNull BigDecimal price)
	{
		this.price = price;
	}

	public @NotNull StandardUnit getUnit()
	{
		return unit;
	}

	public long getAuthToken()
	{
		return authToken;
	}

	public @NotNull BigDecimal getAuthorizedAmount()
	{
		return authorizedAmount;
	}

	public @NotNull BigDecimal getAuthorizedVolume()
	{
		return authorizedVolume;
	}

	public int getStatusBitMask()
	{
		return statusBitMask;
	}

	public @NotNull PayType getPayType()
	{
		return payType;
	}

	public @NotNull BigDecimal getVolume()
	{
		return volume;
	}

	public void setVolume(final @NotNull BigDecimal volume)
	{
		this.volume = volume;
	}

	public @NotNull BigDecimal getAmount()
	{
		return amount;
	}

	public void setAmount(final @NotNull BigDecimal amount)
	{
		this.amount = amount;
	}

	public int getAverageTemperature()
	{
		return averageTemperature;
	}

	public void setAverageTemperature(final int averageTemperature)
	{
		this.averageTemperature = averageTemperature;
	}

	public boolean isFinal()
	{
		return isFinal;
	}

	public void setFinal()
	{
		isFinal = true;
	}

	/**
	 * Epoch milliseconds.
	 */
	public long getStartTime()
	{
		return startTime;
	}

	public void setFlowStartTime(final long flowStartTime)
	{
		this.flowStartTime = flowStartTime;
	}

	public void setFlowEndTime(final long flowEndTime)
	{
		this.flowEndTime = flowEndTime;
	}

	@Override
	public String toString()
	{
		// Flow times left at 0 print as the epoch start, since they are turned into Date as they
		// are.
		return "Transaction{id=" + transactionId + ", seq=" + sequenceId + ", dispenser=" + dispenserId + ", fuelPoint=" + fuelPointId
				+ ", nozzle=" + nozzleId + ", product=" + productId + " '" + productLabel + "', fuelMode=" + fuelMode + ", tank=" + tankId
				+ ", price=" + price + ", unit=" + unit + ", authToken=" + authToken + ", authAmount=" + authorizedAmount + ", authVolume="
				+ authorizedVolume + ", status=" + statusBitMask + ", payType=" + payType + ", volume=" + volume + ", amount=" + amount
				+ ", avgTemp=" + averageTemperature + ", final=" + isFinal + ", start=" + new Date(startTime) + ", flow=" + new Date(flowStartTime)
				+ ".." + new Date(flowEndTime) + '}';
	}
}
