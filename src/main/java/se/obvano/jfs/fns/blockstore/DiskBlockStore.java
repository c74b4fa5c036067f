package se.obvano.jfs.fns.blockstore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * A block store in one disk file. The first block of the file is its header (magic, block size,
 * block count); block 0 of the store follows it. Written blocks are kept in a write cache until
 * flush() or close().
 */
public final class DiskBlockStore implements BlockStore
{
	private static final int MAGIC = 0x464E5342; // "FNSB"
	private static final int HEADER_SIZE = 16;

	private final @NotNull RandomAccessFile file;
	private final int blockSize;
	private final long blockCount;
	private final @NotNull Map<Long, byte[]> dirty = new TreeMap<>();

	private DiskBlockStore(final @NotNull RandomAccessFile file, final int blockSize, final long blockCount)
	{
		this.file = file;
		this.blockSize = blockSize;
		this.blockCount = blockCount;
	}

	/**
	 * Creates the file with blockCount zeroed blocks (a sparse file where the file system allows)
	 * and returns it opened. An existing file is replaced only when overwrite is set.
	 */
	public static @NotNull DiskBlockStore create(final @NotNull String path, final int blockSize, final long blockCount, final boolean overwrite) throws IOException
	{
		if (!overwrite && new File(path).exists())
		{
			throw new IOException(path + " already exists");
		}
		final RandomAccessFile file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		file.setLength((blockCount + 1) * blockSize);
		file.write(ByteBuffer.allocate(HEADER_SIZE).putInt(MAGIC).putInt(blockSize).putLong(blockCount).array());
		return new DiskBlockStore(file, blockSize, blockCount);
	}

	/**
	 * Opens a block store file made by create().
	 */
	public static @NotNull DiskBlockStore openWithWriteCache(final @NotNull String path) throws IOException
	{
		final RandomAccessFile file = new RandomAccessFile(path, "rw");
		final byte[] header = new byte[HEADER_SIZE];
		try
		{
			file.readFully(header);
			final ByteBuffer buffer = ByteBuffer.wrap(header);
			if (buffer.getInt() != MAGIC)
			{
				throw new IOException(path + " is not a block store");
			}
			return new DiskBlockStore(file, buffer.getInt(), buffer.getLong());
		}
		catch (IOException e)
		{
			file.close();
			throw e;
		}
	}

	@Override
	public int getBlockSize()
	{
		return blockSize;
	}

	@Override
	public long getBlockCount()
	{
		return blockCount;
	}

	@Override
	public synchronized void readBlock(final long block, final @NotNull byte[] data) throws IOException
	{
		checkBlock(block);
		final byte[] cached = dirty.get(block);
		if (cached != null)
		{
			System.arraycopy(cached, 0, data, 0, blockSize);
			return;
		}
		file.seek((block + 1) * blockSize);
		file.readFully(data, 0, blockSize);
	}

	@Override
	public synchronized void writeBlock(final long block, final @NotNull byte[] data) throws IOException
	{
		checkBlock(block);
		dirty.put(block, data.clone());
	}

	/**
	 * Writes the cached blocks to the file, in block order, and forces them to the disk.
	 */
	public synchronized void flush() throws IOException
	{
		for (final Map.Entry<Long, byte[]> entry : dirty.entrySet())
		{
			file.seek((entry.getKey() + 1) * blockSize);
			file.write(entry.getValue(), 0, blockSize);
		}
		dirty.clear();
		file.getChannel().force(false);
	}

	/**
	 * Flushes the write cache and closes the file.
	 */
	public synchronized void close() throws IOException
	{
		try
		{
			flush();
		}
		finally
		{
			file.close();
		}
	}

	private void checkBlock(final long block) throws IOException
	{
		if (block < 0 || block >= blockCount)
		{
			throw new IOException("Block " + block + " outside 0.." + (blockCount - 1));
		}
	}
}
