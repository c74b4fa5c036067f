package se.obvano.jfs.fuelnet.configuration;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.StandardUnit;
import se.obvano.lib.config.ISO4217;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * The products a station sells, by product id, in its currency.
 */
public final class ProductConfigurations
{
	/**
	 * One product: its id, its name, the name the customer sees, its unit, its VAT rate (0.25 = 25 %)
	 * and whether it is sold.
	 */
	public record Product(int id, @NotNull String name, @NotNull String customerName, @NotNull StandardUnit unit, @NotNull BigDecimal vatRate,
			boolean enabled) {}

	private final @NotNull ISO4217 currency;
	private final @NotNull Map<Integer, Product> products = new TreeMap<>();

	public ProductConfigurations(final @NotNull ISO4217 currency)
	{
		this.currency = currency;
	}

	public @NotNull ISO4217 getCurrency()
	{
		return currency;
	}

	/**
	 * @throws InvalidArgumentException for an id that is taken
	 */
	public synchronized void addProduct(final int id, final @NotNull String name, final @NotNull String customerName, final @NotNull StandardUnit unit,
			final @NotNull BigDecimal vatRate, final boolean enabled) throws InvalidArgumentException
	{
		if (products.containsKey(id))
		{
			throw new InvalidArgumentException("Product " + id + " exists");
		}
		products.put(id, new Product(id, name, customerName, unit, vatRate, enabled));
	}

	public synchronized @Nullable Product getProduct(final int id)
	{
		return products.get(id);
	}
}
