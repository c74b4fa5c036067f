package se.obvano.jfs.fns;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.blockstore.BlockStore;

/**
 * One section of a MID store: a header block with the first transaction id of the section's run
 * (0 = not used yet), then one fixed-size record per id of the run, each ending in a CRC-32 of the
 * rest. Records are written in id order, so the used records are a prefix of the run; a record
 * whose id is not the one of its slot is left from an earlier run and counts as free.
 */
public class TransactionStore
{
	static final int RECORD_SIZE = 256;

	private final @NotNull BlockStore partition;
	private final long headerBlock;
	private final long capacity;
	private final int recordsPerBlock;
	private long rangeStart;
	private long used;
	private int id;

	TransactionStore(final @NotNull BlockStore partition, final long headerBlock, final long capacity, final long rangeStart) throws IOException
	{
		this.partition = partition;
		this.headerBlock = headerBlock;
		this.capacity = capacity;
		this.recordsPerBlock = partition.getBlockSize() / RECORD_SIZE;
		this.rangeStart = rangeStart;
		// Binary search for the first free slot.
		long low = 0;
		long high = rangeStart == 0 ? 0 : capacity;
		while (low < high)
		{
			final long middle = (low + high) >>> 1;
			if (readRecord(middle).getLong(0) == rangeStart + middle)
			{
				low = middle + 1;
			}
			else
			{
				high = middle;
			}
		}
		used = low;
	}

	/**
	 * Number of blocks a section of the given capacity takes, its header block included.
	 */
	static long blocksNeeded(final long capacity, final int blockSize)
	{
		final int recordsPerBlock = blockSize / RECORD_SIZE;
		return 1 + (capacity + recordsPerBlock - 1) / recordsPerBlock;
	}

	/**
	 * Writes the section header.
	 */
	static void writeHeader(final @NotNull BlockStore partition, final long headerBlock, final long rangeStart, final byte kind) throws IOException
	{
		partition.writeBlock(headerBlock, ByteBuffer.allocate(partition.getBlockSize()).putLong(rangeStart).put(kind).array());
	}

	/**
	 * Empties the section and starts its run at firstId.
	 */
	void clear(final long firstId) throws IOException
	{
		writeHeader(partition, headerBlock, firstId, (byte) 0);
		rangeStart = firstId;
		used = 0;
	}

	boolean contains(final long transactionId)
	{
		return transactionId >= rangeStart && transactionId < rangeStart + used;
	}

	/**
	 * Reads a stored transaction; an IOException also tells of a record whose checksum is wrong.
	 */
	@NotNull Transaction read(final long transactionId) throws IOException
	{
		final ByteBuffer record = readRecord(transactionId - rangeStart);
		if (checksum(record) != record.getInt(RECORD_SIZE - 4))
		{
			throw new IOException("Bad checksum in the record of transaction " + transactionId);
		}
		return Transaction.readFrom(record);
	}

	/**
	 * Writes a stored transaction again, or the next one of the run.
	 */
	void write(final @NotNull Transaction transaction) throws IOException
	{
		final long slot = transaction.getTransactionId() - rangeStart;
		if (slot < 0 || slot > used || slot >= capacity)
		{
			throw new IOException("Transaction " + transaction.getTransactionId() + " does not belong in section " + rangeStart + ".." + getTransactionRangeEnd());
		}
		final ByteBuffer record = readRecord(slot);
		transaction.writeTo(record.duplicate().limit(RECORD_SIZE - 4));
		record.putInt(RECORD_SIZE - 4, checksum(record));
		partition.writeBlock(blockOf(slot), record.array());
		if (slot == used)
		{
			used++;
		}
	}

	private long blockOf(final long slot)
	{
		return headerBlock + 1 + slot / recordsPerBlock;
	}

	/**
	 * The record of the slot, a view into its whole block (array()).
	 */
	private @NotNull ByteBuffer readRecord(final long slot) throws IOException
	{
		final byte[] block = new byte[partition.getBlockSize()];
		partition.readBlock(blockOf(slot), block);
		return ByteBuffer.wrap(block, (int) (slot % recordsPerBlock) * RECORD_SIZE, RECORD_SIZE).slice();
	}

	private static int checksum(final @NotNull ByteBuffer record)
	{
		final CRC32 crc = new CRC32();
		crc.update(record.duplicate().position(0).limit(RECORD_SIZE - 4));
		return (int) crc.getValue();
	}

	long getStoredTransactionCount()
	{
		return used;
	}

	/**
	 * Number shown for the section; it is not stored.
	 */
	public int getId()
	{
		return id;
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	/**
	 * First id of the section's run, 0 when the section was never used.
	 */
	public long getTransactionRangeStart()
	{
		return rangeStart;
	}

	public long getTransactionRangeEnd()
	{
		return rangeStart + capacity - 1;
	}

	public long getFirstFreeTransactionId()
	{
		return rangeStart + used;
	}

	public boolean isEmpty()
	{
		return used == 0;
	}

	public boolean isFull()
	{
		return used == capacity;
	}
}
