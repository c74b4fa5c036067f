package se.obvano.lib.communication.ifsflon;

/**
 * The address of an IFSF node on LON: its subnet (the device type, 1 = dispenser, 2 = controller)
 * and its node number. Subnet 0 node 0 is everybody.
 */
public final class IfsfLonNodeAddress
{
	/** The recipient of messages to every node. */
	public static final IfsfLonNodeAddress BROADCAST = new IfsfLonNodeAddress(0, 0);

	private final int subnet;
	private final int node;

	/**
	 * IllegalArgumentException for a subnet or node outside 0 to 255.
	 */
	public IfsfLonNodeAddress(final int subnet, final int node)
	{
		if (subnet < 0 || subnet > 255 || node < 0 || node > 255)
		{
			throw new IllegalArgumentException("No IFSF node " + subnet + "." + node);
		}
		this.subnet = subnet;
		this.node = node;
	}

	public int getSubnet()
	{
		return subnet;
	}

	public int getNode()
	{
		return node;
	}

	@Override
	public boolean equals(final Object other)
	{
		return other instanceof IfsfLonNodeAddress && ((IfsfLonNodeAddress) other).subnet == subnet && ((IfsfLonNodeAddress) other).node == node;
	}

	@Override
	public int hashCode()
	{
		return subnet << 8 | node;
	}

	@Override
	public String toString()
	{
		return subnet + "." + node;
	}
}
