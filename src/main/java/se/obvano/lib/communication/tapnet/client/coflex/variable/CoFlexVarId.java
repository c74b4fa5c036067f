/*
 * Lists the CoFlex variable ids with their 16-bit wire values. getById maps a value read from the
 * wire back to its constant and throws IOException for any value not listed here, so one unknown
 * variable makes the whole message unreadable.
 */
package se.obvano.lib.communication.tapnet.client.coflex.variable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The ids of CoFlex variables, with their wire values.
 */
public enum CoFlexVarId
{
	RECEIVER_TYPE(1),
	RECEIVER_ID(2),
	SENDER_TYPE(3),
	SENDER_ID(4),
	CONTROLLER_STATUS(10),
	STATUS_TEXT(11),
	INSTALLATION_START(12),
	INSTALLATION_DONE(13),
	RESTART_CODE(14),
	FUEL_POINT_BUS_ID(15),
	FUEL_POINT_ID(16),
	FUEL_POINT_OPEN(17),
	OPEN_CLOSE_REASON(18);

	private final int id;

	CoFlexVarId(final int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public static @NotNull CoFlexVarId getById(final int id) throws IOException
	{
		for (final CoFlexVarId varId : values())
		{
			if (varId.id == id)
			{
				return varId;
			}
		}
		throw new IOException("Unknown CoFlex variable id " + id);
	}
}
