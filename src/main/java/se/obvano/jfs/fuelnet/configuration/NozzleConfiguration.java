package se.obvano.jfs.fuelnet.configuration;

/**
 * The configuration of one nozzle of a fuel point: its number and the product it delivers (0: none
 * yet).
 */
public final class NozzleConfiguration
{
	private final int	nozzleId;
	private int			productId;

	NozzleConfiguration(final int nozzleId)
	{
		this.nozzleId = nozzleId;
	}

	public int getNozzleId()
	{
		return nozzleId;
	}

	public synchronized int getProductId()
	{
		return productId;
	}

	public synchronized void setProductId(final int productId)
	{
		this.productId = productId;
	}
}
