package se.obvano.lib.communication.ifsflon;

import org.jetbrains.annotations.Nullable;

/**
 * The IFSF message code (IFSF_MC): what part of a node a message is about.
 */
public enum IfsfLonMsgCode
{
	/** The application databases of the node. */
	MC_APPLICATION_DB(0x00),
	/** A node telling that it is alive. */
	MC_HEARTBEAT(0x01);

	private final int code;

	IfsfLonMsgCode(final int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Returns the message code with the value, null when there is none.
	 */
	public static @Nullable IfsfLonMsgCode getByCode(final int code)
	{
		for (final IfsfLonMsgCode msgCode : values())
		{
			if (msgCode.code == code)
			{
				return msgCode;
			}
		}
		return null;
	}
}
