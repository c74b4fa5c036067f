package se.obvano.jfs.fns.communication.dart.level3.master;

import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Message;

/**
 * The EOT a pump answers a poll with when it has nothing to send.
 */
public final class DartEotMsg extends DartLvl2Message
{
	public DartEotMsg(final int fuelPointId, final byte address, final int blockNumber)
	{
		super(fuelPointId, address, EOT | (blockNumber & 0x0F), new byte[0]);
	}
}
