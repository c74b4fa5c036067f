package se.obvano.lib.communication.tapnet.client.coflex.tag;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The ids of CoFlex tags, with their wire values.
 */
public enum CoFlexTagId
{
	HEADER(1),
	ROOT(2),
	/** Sent first on a TapNet connection: the header names the client's app type and id. */
	LOGIN(3),
	STATUS_ACK(10),
	INSTALL_REQ(11),
	PARAMS_REQ(12),
	TERMINAL(13),
	FUEL_POINT_STATUS(14);

	private final int id;

	CoFlexTagId(final int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public static @NotNull CoFlexTagId getById(final int id) throws IOException
	{
		for (final CoFlexTagId tagId : values())
		{
			if (tagId.id == id)
			{
				return tagId;
			}
		}
		throw new IOException("Unknown CoFlex tag id " + id);
	}
}
