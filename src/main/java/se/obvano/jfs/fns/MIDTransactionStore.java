package se.obvano.jfs.fns;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.blockstore.BlockStorePartition;

/**
 * The long-term legal transactions in one partition: a header block (magic, section count,
 * section capacity), then the sections one after the other. Ids run on from one section to the
 * next; when every section is full, the section with the oldest ids is cleared and takes the next
 * run.
 */
public final class MIDTransactionStore
{
	private static final int MAGIC = 0x4D494454; // "MIDT"
	/** Sections that hold the asked number of transactions; one more is kept so that clearing the oldest leaves that many. */
	private static final int SECTIONS = 10;

	private final @NotNull List<TransactionStore> sections;
	private final boolean readOnly;
	private @NotNull TransactionStore current;

	private MIDTransactionStore(final @NotNull List<TransactionStore> sections, final boolean readOnly)
	{
		this.sections = sections;
		this.readOnly = readOnly;
		TransactionStore newest = sections.get(0);
		for (final TransactionStore section : sections)
		{
			if (!(section instanceof RdosTransactionStore) && section.getTransactionRangeStart() > newest.getTransactionRangeStart())
			{
				newest = section;
			}
		}
		current = newest;
	}

	private static long sectionCapacity(final long maxTransactions)
	{
		return (maxTransactions + SECTIONS - 1) / SECTIONS;
	}

	/**
	 * Number of blocks a store for at least maxTransactions transactions takes.
	 */
	static long blocksNeeded(final long maxTransactions, final int blockSize)
	{
		return 1 + (SECTIONS + 1) * TransactionStore.blocksNeeded(sectionCapacity(maxTransactions), blockSize);
	}

	/**
	 * Writes an empty store into the partition; the first id will be 1.
	 */
	static void format(final @NotNull BlockStorePartition partition, final long maxTransactions) throws IOException
	{
		final long capacity = sectionCapacity(maxTransactions);
		partition.writeBlock(0, ByteBuffer.allocate(partition.getBlockSize()).putInt(MAGIC).putInt(SECTIONS + 1).putLong(capacity).array());
		for (int i = 0; i <= SECTIONS; i++)
		{
			TransactionStore.writeHeader(partition, 1 + i * TransactionStore.blocksNeeded(capacity, partition.getBlockSize()), i == 0 ? 1 : 0, (byte) 0);
		}
	}

	/**
	 * Opens the store in the partition; a read-only store refuses every write with an IOException.
	 */
	public static @NotNull MIDTransactionStore open(final @NotNull BlockStorePartition partition, final boolean readOnly) throws IOException
	{
		final byte[] block = new byte[partition.getBlockSize()];
		partition.readBlock(0, block);
		final ByteBuffer header = ByteBuffer.wrap(block);
		if (header.getInt() != MAGIC)
		{
			throw new IOException("No MID transaction store in the partition");
		}
		final int count = header.getInt();
		final long capacity = header.getLong();
		final long sectionBlocks = TransactionStore.blocksNeeded(capacity, partition.getBlockSize());
		final List<TransactionStore> sections = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
		{
			final long headerBlock = 1 + i * sectionBlocks;
			partition.readBlock(headerBlock, block);
			final ByteBuffer sectionHeader = ByteBuffer.wrap(block);
			final long rangeStart = sectionHeader.getLong();
			sections.add(sectionHeader.get() == RdosTransactionStore.KIND
					? new RdosTransactionStore(partition, headerBlock, capacity, rangeStart)
					: new TransactionStore(partition, headerBlock, capacity, rangeStart));
		}
		return new MIDTransactionStore(sections, readOnly);
	}

	/**
	 * Stores the transaction with the next id, clearing the oldest section first when all are
	 * full.
	 */
	void append(final @NotNull Transaction transaction) throws IOException
	{
		checkWritable();
		if (transaction.getTransactionId() != getLastStoredTransactionId() + 1)
		{
			throw new IOException("Transaction " + transaction.getTransactionId() + " is not the next id " + (getLastStoredTransactionId() + 1));
		}
		if (current.isFull())
		{
			TransactionStore next = null;
			for (final TransactionStore section : sections)
			{
				if (!(section instanceof RdosTransactionStore)
						&& (next == null || section.getTransactionRangeStart() < next.getTransactionRangeStart()))
				{
					next = section;
				}
			}
			next.clear(transaction.getTransactionId());
			current = next;
		}
		current.write(transaction);
	}

	/**
	 * Writes a stored transaction again.
	 */
	void update(final @NotNull Transaction transaction) throws IOException
	{
		checkWritable();
		final TransactionStore section = sectionOf(transaction.getTransactionId());
		if (section == null)
		{
			throw new IOException("Transaction " + transaction.getTransactionId() + " is no longer stored");
		}
		section.write(transaction);
	}

	/**
	 * Reads a stored transaction; an IOException also tells of a record whose checksum is wrong.
	 */
	@NotNull Transaction read(final long transactionId) throws IOException, NoSuchTransactionException
	{
		final TransactionStore section = sectionOf(transactionId);
		if (section == null)
		{
			throw new NoSuchTransactionException("Transaction " + transactionId + " is not stored (stored: " + getFirstStoredTransactionId() + ".."
					+ getLastStoredTransactionId() + ")");
		}
		return section.read(transactionId);
	}

	boolean contains(final long transactionId)
	{
		return sectionOf(transactionId) != null;
	}

	private TransactionStore sectionOf(final long transactionId)
	{
		for (final TransactionStore section : sections)
		{
			if (section.contains(transactionId))
			{
				return section;
			}
		}
		return null;
	}

	private void checkWritable() throws IOException
	{
		if (readOnly)
		{
			throw new IOException("The MID store is open read-only");
		}
	}

	public @NotNull List<TransactionStore> getSections()
	{
		return Collections.unmodifiableList(sections);
	}

	public long getStoredTransactionCount()
	{
		long count = 0;
		for (final TransactionStore section : sections)
		{
			count += section.getStoredTransactionCount();
		}
		return count;
	}

	/**
	 * The oldest stored id; with nothing stored, the id the next transaction gets.
	 */
	public long getFirstStoredTransactionId()
	{
		long first = current.getTransactionRangeStart();
		for (final TransactionStore section : sections)
		{
			if (!section.isEmpty())
			{
				first = Math.min(first, section.getTransactionRangeStart());
			}
		}
		return first;
	}

	/**
	 * The newest stored id; with nothing stored, one below the first.
	 */
	public long getLastStoredTransactionId()
	{
		return current.getFirstFreeTransactionId() - 1;
	}
}
