package se.obvano.jfs.fuelnet.fuelpoint;

import org.jetbrains.annotations.NotNull;

/**
 * A set of the nozzles 1 to 8 of a fuel point, one bit each (nozzle 1 is the lowest bit).
 */
public class NozzleMask
{
	private final int mask;

	/**
	 * IllegalArgumentException for a nozzle number outside 1 to 8.
	 */
	public NozzleMask(final @NotNull Integer[] nozzles)
	{
		int bits = 0;
		for (final Integer nozzle : nozzles)
		{
			if (nozzle < 1 || nozzle > 8)
			{
				throw new IllegalArgumentException("No nozzle " + nozzle + " (1 to 8)");
			}
			bits |= 1 << (nozzle - 1);
		}
		mask = bits;
	}
}
