package se.obvano.jfs.fns;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.blockstore.BlockStore;

/**
 * A section of a MID store that holds the transactions taken over from an RDOS system (kind 1 in
 * its header). Its ids are kept: it is never written to, cleared or reused.
 */
public class RdosTransactionStore extends TransactionStore
{
	static final byte KIND = 1;

	RdosTransactionStore(final @NotNull BlockStore partition, final long headerBlock, final long capacity, final long rangeStart) throws IOException
	{
		super(partition, headerBlock, capacity, rangeStart);
	}
}
