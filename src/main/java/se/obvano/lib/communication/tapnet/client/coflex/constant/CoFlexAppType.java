package se.obvano.lib.communication.tapnet.client.coflex.constant;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of application that send and receive CoFlex messages through TapNet.
 */
public enum CoFlexAppType
{
	FNS_V2(1),
	FLEX_WORKER(2);

	private final int id;

	CoFlexAppType(final int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Returns the type with the given id; IllegalArgumentException for an unknown id.
	 */
	public static @NotNull CoFlexAppType getById(final int id)
	{
		for (final CoFlexAppType type : values())
		{
			if (type.id == id)
			{
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown CoFlex app type " + id);
	}
}
