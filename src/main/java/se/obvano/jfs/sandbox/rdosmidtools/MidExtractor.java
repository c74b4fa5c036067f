package se.obvano.jfs.sandbox.rdosmidtools;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;

/**
 * This class is responsible for extracting data from an RDOS storage.
 *
 */
public final class MidExtractor
{
	/** Default logging class. */
	private final Logging LOGGING;

	//=========================================================================

	/**
	 * Create the instance of this class and set up console logging.
	 */
	protected MidExtractor()
	{
		Logging.setupConsoleOnly(LogLevel.INFO);
		// The anonymous class's enclosing class is MidExtractor, so the logger is named after this
		// class.
		LOGGING = Logging.getInstance(new Object() {}.getClass().getEnclosingClass().getName());
	}
	//*************************************************************************

	/**
	 * Extract all MID entries from the RDOS data file between <code>firstMidBlock</code> and <code>lastMidBlock</code>.
	 *
	 * @param storage             the storage used.
	 * @param blockSize           the size of the blocks (of the drive).
	 * @param firstMidBlock       the first block to start with reading (where the MID data starts).
	 * @param lastMidBlock        the last block to use when reading.
	 * @param ageLimit            Specifies how old transactions that should be extracted. Older entries will be skipped.
	 *                            This value is is a number of milliseconds from the epoch: January 1, 1970, 00:00:00 GMT.
	 * @param onlyValidEntries    Indicates if invalid entries should be included when reading data.
	 *                            Set to <code>true</code> to only include valid entries.
	 * @param extractionHandler   the handler that will receive information as records are read.
	 */
	public void extract(
			@NotNull final RandomAccessFile storage,
			int blockSize,
			long firstMidBlock,
			long lastMidBlock,
			long ageLimit,
			boolean onlyValidEntries,
			@NotNull final ExtractionHandler extractionHandler
	)
	{
		// Each read takes 512 bytes, which hold four 128-byte MID slots, whatever blockSize is.
		final byte[] buffer = new byte[512];
		// Uses long step for loop to make it possible to handle filesytem > 2GB
		final long midOffset = firstMidBlock * blockSize;

		// Only a failed seek ends the whole extraction. Failed block reads are handled per block
		// below.
		try
		{
			// Setup seek position in the file (this is to get to the MID entries)
			storage.seek(midOffset);

			// Loop through the MID entries (should be "disk blocks")
			for (long i = firstMidBlock; i <= lastMidBlock; i++)
			{
				// Each block is read from its own start, blockSize bytes after the previous one.
				try
				{
					// Read data from the disk and parse the MID entries
					storage.seek(i * blockSize);
					storage.readFully(buffer);

					// Loop through block entries and parse
					for (int part = 0; part < 4; part++)
					{
						// Slot offsets are 0, 128, 256 and 384.
						final int partStartPos = part * 128;

						// With little-endian order this byte is the lowest byte of the isValid
						// int, and only the exact value 1 passes.
						if (onlyValidEntries && buffer[partStartPos] != 1)
						{
							extractionHandler.incInvalidTransactionCounter();
						}
						else
						{
							// The wrapped buffer starts at the slot and is limited to 128 bytes,
							// which is enough for the 104 bytes of version 2.
							MidEntry entry = MidEntry.parseEntry(
									extractionHandler.getCurrentTransactionId(),
									ByteBuffer.wrap(buffer, partStartPos, 128));
							// This is the same ID that was passed to parseEntry, because the ID is
							// only incremented after the slot is done.
							long currentMidEntryId = extractionHandler.getCurrentTransactionId();

							if (entry != null)
							{
								// The limit is inclusive: an entry that starts exactly at ageLimit
								// is kept.
								if (entry.getTransactionStartTime() >= ageLimit)
								{
									// Make sure that we have a first transaction ID
									if (extractionHandler.getFirstSavedTransactionId() == -1)
										extractionHandler.setFirstSavedTransactionId(currentMidEntryId);

									// Hand the entry over to the handler
									extractionHandler.handleEntry(currentMidEntryId, entry);

									// Do some internal bookkeeping
									extractionHandler.incSavedEntryCounter();
									// The ID counts 128-byte slots, so saved IDs can have gaps
									// where slots were invalid or skipped.
									extractionHandler.setLastSavedTransactionId(currentMidEntryId);
								}
								else
								{
									LOGGING.warning("Skipped old transaction: " + entry, "extract()");
									extractionHandler.incSkippedTransactionCounter();
								}
							}
							else
							{
								extractionHandler.incBadTransactionCRCCounter();
							}
						}

						// Update current transaction id
						extractionHandler.incCurrentTransactionId();
					}
				}
				catch (IOException e)
				{
					// Extraction goes on with the next block after a failed read; the block's four
					// IDs are passed over, so later entries keep the IDs of their slots.
					LOGGING.warning("Failed to read sector " + i, "extract()", e);
					for (int part = 0; part < 4; part++)
					{
						extractionHandler.incCurrentTransactionId();
					}
				}
			}
		}
		catch (IOException e)
		{
			LOGGING.error("Failed to move file pointer to start of MID area", "extract()", e);
		}
	}
	//*************************************************************************
}
//*****************************************************************************
