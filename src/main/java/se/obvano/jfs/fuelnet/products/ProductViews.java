package se.obvano.jfs.fuelnet.products;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.configuration.ProductConfigurations;

/**
 * How products are shown: by the name the customer sees, with unit and currency.
 */
public final class ProductViews
{
	private final @NotNull ProductConfigurations configurations;

	public ProductViews(final @NotNull ProductConfigurations configurations)
	{
		this.configurations = configurations;
	}

	/**
	 * Returns e.g. {@code CustDiesel (LITER, SEK)}, or {@code product 3?} for an unknown id.
	 */
	public @NotNull String getLabel(final int productId)
	{
		final ProductConfigurations.Product product = configurations.getProduct(productId);
		if (product == null)
		{
			return "product " + productId + "?";
		}
		return product.customerName() + " (" + product.unit() + ", " + configurations.getCurrency().getCode() + (product.enabled() ? "" : ", not sold") + ")";
	}
}
