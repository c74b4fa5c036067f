package se.obvano.jfs.fns.blockstore;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * One numbered partition of a block store. Block 0 of the store holds the partition table (magic,
 * count, then first block and block count of each partition); a partition's block 0 is its first
 * block in the store.
 */
public final class BlockStorePartition implements BlockStore
{
	private static final int MAGIC = 0x50415254; // "PART"

	private final @NotNull BlockStore store;
	private final long firstBlock;
	private final long blockCount;

	private BlockStorePartition(final @NotNull BlockStore store, final long firstBlock, final long blockCount)
	{
		this.store = store;
		this.firstBlock = firstBlock;
		this.blockCount = blockCount;
	}

	/**
	 * Writes a partition table with partitions of the given sizes, laid out one after the other
	 * behind the table.
	 */
	public static void create(final @NotNull BlockStore store, final long... sizes) throws IOException
	{
		final ByteBuffer table = ByteBuffer.allocate(store.getBlockSize());
		table.putInt(MAGIC).putInt(sizes.length);
		long first = 1;
		for (final long size : sizes)
		{
			table.putLong(first).putLong(size);
			first += size;
		}
		if (first > store.getBlockCount())
		{
			throw new IOException("Partitions need " + first + " blocks, the store has " + store.getBlockCount());
		}
		store.writeBlock(0, table.array());
	}

	/**
	 * Opens partition number partition of the store.
	 */
	public static @NotNull BlockStorePartition open(final @NotNull BlockStore store, final long partition) throws IOException
	{
		final byte[] block = new byte[store.getBlockSize()];
		store.readBlock(0, block);
		final ByteBuffer table = ByteBuffer.wrap(block);
		if (table.getInt() != MAGIC)
		{
			throw new IOException("No partition table");
		}
		final int count = table.getInt();
		if (partition < 0 || partition >= count)
		{
			throw new IOException("No partition " + partition + ", the store has " + count);
		}
		table.position(8 + (int) partition * 16);
		return new BlockStorePartition(store, table.getLong(), table.getLong());
	}

	@Override
	public int getBlockSize()
	{
		return store.getBlockSize();
	}

	@Override
	public long getBlockCount()
	{
		return blockCount;
	}

	@Override
	public void readBlock(final long block, final @NotNull byte[] data) throws IOException
	{
		store.readBlock(toStoreBlock(block), data);
	}

	@Override
	public void writeBlock(final long block, final @NotNull byte[] data) throws IOException
	{
		store.writeBlock(toStoreBlock(block), data);
	}

	private long toStoreBlock(final long block) throws IOException
	{
		if (block < 0 || block >= blockCount)
		{
			throw new IOException("Block " + block + " outside partition of " + blockCount + " blocks");
		}
		return firstBlock + block;
	}
}
