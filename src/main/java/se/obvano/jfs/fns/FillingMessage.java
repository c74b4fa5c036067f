package se.obvano.jfs.fns;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * The final data of a filling as a fuel point reports it: which open transaction (dispenser, fuel
 * point and the 16-bit sequence id) and what was delivered.
 */
public interface FillingMessage
{
	int getSequenceId();

	int getDispenserId();

	int getFuelPointId();

	int getNozzleId();

	@NotNull BigDecimal getPrice();

	@NotNull BigDecimal getVolume();

	@NotNull BigDecimal getAmount();

	int getAverageTemperature();
}
