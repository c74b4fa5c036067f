package se.obvano.jfs.fns.communication.dart.level3.master;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Message;

/**
 * The POLL the master sends to a pump: the pump answers with its pending data or an EOT.
 */
public final class DartPollMsg extends DartLvl2Message
{
	private DartPollMsg(final int fuelPointId, final byte address)
	{
		super(fuelPointId, address, POLL, new byte[0]);
	}

	/**
	 * Returns a poll of the pump at the given DART address (0x50..0x6F) for the given fuel point.
	 */
	public static @NotNull DartPollMsg create(final byte fuelPointId, final byte address)
	{
		return new DartPollMsg(fuelPointId, address);
	}
}
