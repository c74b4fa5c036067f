package se.obvano.jfs.fns.blockstore;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A run of fixed-size blocks numbered from 0, read and written whole.
 */
public interface BlockStore
{
	int getBlockSize();

	long getBlockCount();

	/**
	 * Reads block number block into data, which holds one block.
	 */
	void readBlock(long block, @NotNull byte[] data) throws IOException;

	/**
	 * Writes data, which holds one block, to block number block.
	 */
	void writeBlock(long block, @NotNull byte[] data) throws IOException;
}
