/*
 * Carries the final filling figures of a transaction for FillingMessage users when the data comes
 * from an automatic test rather than a device message. Every value is given to the constructor,
 * stored in a final field and returned unchanged by its getter, so an instance cannot change once
 * made.
 */
package se.obvano.jfs.fns.communication.autotest;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.FillingMessage;

/**
 * The final filling data of a transaction made by an automatic test instead of a fuel point.
 */
public final class AutoTestFinalTransactionMsg implements FillingMessage
{
	private final int sequenceId;
	private final int dispenserId;
	private final int fuelPointId;
	/**
	 * Held as an int here, while Transaction keeps the nozzle as a byte.
	 */
	private final int nozzleId;
	/**
	 * The decimal fields keep the given objects; BigDecimal is immutable, so sharing them keeps
	 * the message fixed too.
	 */
	private final @NotNull BigDecimal price;
	private final @NotNull BigDecimal volume;
	private final @NotNull BigDecimal amount;
	private final int averageTemperature;

	public AutoTestFinalTransactionMsg(final int sequenceId, final int dispenserId, final int fuelPointId, final int nozzleId,
			final @NotNull BigDecimal price, final @NotNull BigDecimal volume, final @NotNull BigDecimal amount, final int averageTemperature)
	{
		this.sequenceId = sequenceId;
		this.dispenserId = dispenserId;
		this.fuelPointId = fuelPointId;
		this.nozzleId = nozzleId;
		this.price = price;
		this.volume = volume;
		this.amount = amount;
		this.averageTemperature = averageTemperature;
	}

	@Override
	public int getSequenceId()
	{
		return sequenceId;
	}

	@Override
	public int getDispenserId()
	{
		return dispenserId;
	}

	@Override
	public int getFuelPointId()
	{
		return fuelPointId;
	}

	@Override
	public int getNozzleId()
	{
		return nozzleId;
	}

	@Override
	public @NotNull BigDecimal getPrice()
	{
		return price;
	}

	@Override
	public @NotNull BigDecimal getVolume()
	{
		return volume;
	}

	@Override
	public @NotNull BigDecimal getAmount()
	{
		return amount;
	}

	@Override
	public int getAverageTemperature()
	{
		return averageTemperature;
	}
}
