package se.obvano.jfs.fns;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.blockstore.BlockStorePartition;
import se.obvano.jfs.fns.blockstore.DiskBlockStore;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * The legal (MID) storage of transactions in one disk file. Partition 0 holds the fuel point
 * table (the number of fuel points, then per fuel point the id of its open transaction, 0 for
 * none); partition 1 holds the long-term transactions (MIDTransactionStore). A transaction is
 * created on a fuel point, started, and made final by its final filling data, or registered whole
 * as an external transaction; a final transaction can't be changed.
 */
public class StandardLegal implements Legal
{
	private static final long FUEL_POINT_PARTITION = 0;
	private static final long TRANSACTION_PARTITION = 1;

	private final @NotNull Logging logging;
	private final @NotNull DiskBlockStore disk;
	private final @NotNull BlockStorePartition fuelPointPartition;
	private final @NotNull MIDTransactionStore store;
	private final boolean externalTransactions;
	private final int maxFuelPoints;
	/** The open transactions by the fuel point they were created on. */
	private final @NotNull Map<Integer, Transaction> open = new HashMap<>();

	/**
	 * Creates the storage file at path for fuel points 1..maxFuelPoints and at least
	 * maxTransactions stored transactions, in blocks of blockSize bytes. An existing file is
	 * replaced only when overwrite is set. A null logging logs as this class.
	 */
	public static void createStorageArea(final int maxFuelPoints, final int maxTransactions, final @NotNull String path, final @Nullable Logging logging,
			final int blockSize, final boolean overwrite) throws IOException, InvalidArgumentException
	{
		if (maxFuelPoints < 1 || maxTransactions < 1 || blockSize < TransactionStore.RECORD_SIZE)
		{
			throw new InvalidArgumentException("Need at least 1 fuel point, 1 transaction and blocks of " + TransactionStore.RECORD_SIZE + " bytes");
		}
		final long fuelPointBlocks = (4 + 8L * maxFuelPoints + blockSize - 1) / blockSize;
		final long transactionBlocks = MIDTransactionStore.blocksNeeded(maxTransactions, blockSize);
		final DiskBlockStore disk = DiskBlockStore.create(path, blockSize, 1 + fuelPointBlocks + transactionBlocks, overwrite);
		try
		{
			BlockStorePartition.create(disk, fuelPointBlocks, transactionBlocks);
			writeFuelPointTable(BlockStorePartition.open(disk, FUEL_POINT_PARTITION), maxFuelPoints, new HashMap<>());
			MIDTransactionStore.format(BlockStorePartition.open(disk, TRANSACTION_PARTITION), maxTransactions);
		}
		finally
		{
			disk.close();
		}
		loggerOf(logging).info("Created " + path + " for " + maxTransactions + " transactions on " + maxFuelPoints + " fuel points", "createStorageArea()");
	}

	public StandardLegal(final @NotNull String path, final @Nullable Logging logging, final boolean readOnly) throws IOException
	{
		this(path, logging, readOnly, false);
	}

	/**
	 * Opens the storage file at path. A read-only storage refuses every change with an
	 * IOException; registerExternalTransaction works only with externalTransactions set.
	 */
	public StandardLegal(final @NotNull String path, final @Nullable Logging logging, final boolean readOnly, final boolean externalTransactions)
			throws IOException
	{
		this.logging = loggerOf(logging);
		this.externalTransactions = externalTransactions;
		disk = DiskBlockStore.openWithWriteCache(path);
		try
		{
			store = MIDTransactionStore.open(BlockStorePartition.open(disk, TRANSACTION_PARTITION), readOnly);
			fuelPointPartition = BlockStorePartition.open(disk, FUEL_POINT_PARTITION);
			final int blockSize = disk.getBlockSize();
			final byte[] table = new byte[(int) fuelPointPartition.getBlockCount() * blockSize];
			final byte[] block = new byte[blockSize];
			for (int i = 0; i < fuelPointPartition.getBlockCount(); i++)
			{
				fuelPointPartition.readBlock(i, block);
				System.arraycopy(block, 0, table, i * blockSize, blockSize);
			}
			final ByteBuffer buffer = ByteBuffer.wrap(table);
			maxFuelPoints = buffer.getInt();
			for (int fuelPoint = 1; fuelPoint <= maxFuelPoints; fuelPoint++)
			{
				final long id = buffer.getLong();
				if (id != 0)
				{
					try
					{
						open.put(fuelPoint, store.read(id));
					}
					catch (NoSuchTransactionException | IOException e)
					{
						this.logging.warning("Open transaction of fuel point " + fuelPoint + " lost: " + e.getMessage(), "StandardLegal()");
					}
				}
			}
		}
		catch (IOException e)
		{
			disk.close();
			throw e;
		}
	}

	private static @NotNull Logging loggerOf(final @Nullable Logging logging)
	{
		return logging != null ? logging : Logging.getInstance(StandardLegal.class.getName());
	}

	private static void writeFuelPointTable(final @NotNull BlockStorePartition partition, final int maxFuelPoints, final @NotNull Map<Integer, Transaction> open)
			throws IOException
	{
		final int blockSize = partition.getBlockSize();
		final ByteBuffer table = ByteBuffer.allocate((int) partition.getBlockCount() * blockSize).putInt(maxFuelPoints);
		for (int fuelPoint = 1; fuelPoint <= maxFuelPoints; fuelPoint++)
		{
			final Transaction transaction = open.get(fuelPoint);
			table.putLong(transaction != null ? transaction.getTransactionId() : 0);
		}
		for (int i = 0; i < partition.getBlockCount(); i++)
		{
			partition.writeBlock(i, ByteBuffer.allocate(blockSize).put(table.array(), i * blockSize, blockSize).array());
		}
	}

	/**
	 * Flushes and closes the storage file.
	 */
	public synchronized void close() throws IOException
	{
		disk.close();
	}

	/**
	 * Stores a new transaction with the next id as the open transaction of the fuel point. Its
	 * sequence id is the low 16 bits of its id. A transaction still open on that fuel point stays
	 * stored as it is, no longer open.
	 */
	public synchronized @NotNull Transaction createTransaction(final long authToken, final int dispenserId, final int fuelPointId,
			final @NotNull PayType payType) throws IOException
	{
		if (fuelPointId < 1 || fuelPointId > maxFuelPoints)
		{
			throw new IOException("Fuel point " + fuelPointId + " outside 1.." + maxFuelPoints);
		}
		final Transaction transaction = new Transaction(store.getLastStoredTransactionId() + 1, dispenserId, fuelPointId, (byte) 0, 0, "", 0, 0,
				BigDecimal.ZERO, StandardUnit.UNKNOWN, authToken, BigDecimal.ZERO, BigDecimal.ZERO, 0, payType);
		transaction.setSequenceId(transaction.getTransactionId() & 0xFFFFL);
		store.append(transaction);
		open.put(fuelPointId, transaction);
		writeFuelPointTable(fuelPointPartition, maxFuelPoints, open);
		disk.flush();
		return transaction;
	}

	/**
	 * Stores what the open transaction transactionId is started with.
	 */
	public synchronized void startTransaction(final long transactionId, final int dispenserId, final int fuelPointId, final byte nozzleId,
			final int productId, final @NotNull String productLabel, final int fuelMode, final int tankId, final @NotNull BigDecimal price,
			final @NotNull StandardUnit unit, final long authToken, final @NotNull BigDecimal authorizedAmount, final @NotNull BigDecimal authorizedVolume,
			final int statusBitMask, final @NotNull PayType payType) throws IOException, NoSuchTransactionException, TransactionLockedException
	{
		final Transaction transaction = openEntry(transactionId).getValue();
		transaction.start(dispenserId, fuelPointId, nozzleId, productId, productLabel, fuelMode, tankId, price, unit, authToken, authorizedAmount,
				authorizedVolume, statusBitMask, payType);
		store.update(transaction);
		disk.flush();
	}

	/**
	 * Finalizes the open transaction of the message's fuel point, which must have the message's
	 * dispenser and sequence id, with the delivered nozzle, price, volume, amount and temperature.
	 */
	public synchronized void registerFinalFillData(final @NotNull FillingMessage message) throws InvalidArgumentException
	{
		final Transaction transaction = open.get(message.getFuelPointId());
		if (transaction == null || transaction.getSequenceId() != message.getSequenceId() || transaction.getDispenserId() != message.getDispenserId())
		{
			throw new InvalidArgumentException("No open transaction with sequence id " + message.getSequenceId() + " on dispenser "
					+ message.getDispenserId() + ", fuel point " + message.getFuelPointId());
		}
		transaction.setNozzleId((byte) message.getNozzleId());
		transaction.setPrice(message.getPrice());
		transaction.setVolume(message.getVolume());
		transaction.setAmount(message.getAmount());
		transaction.setAverageTemperature(message.getAverageTemperature());
		try
		{
			finish(message.getFuelPointId(), transaction);
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("Can't store transaction " + transaction.getTransactionId() + ": " + e.getMessage());
		}
	}

	/**
	 * Stores an open transaction, filled in by the caller, as final.
	 */
	public synchronized void registerExternalTransaction(final @NotNull Transaction transaction)
			throws IOException, NoSuchTransactionException, TransactionLockedException
	{
		if (!externalTransactions)
		{
			throw new TransactionLockedException("This legal storage takes no external transactions");
		}
		finish(openEntry(transaction.getTransactionId()).getKey(), transaction);
	}

	private void finish(final int fuelPointKey, final @NotNull Transaction transaction) throws IOException
	{
		transaction.setFinal();
		store.update(transaction);
		open.remove(fuelPointKey);
		writeFuelPointTable(fuelPointPartition, maxFuelPoints, open);
		disk.flush();
	}

	private @NotNull Map.Entry<Integer, Transaction> openEntry(final long transactionId) throws NoSuchTransactionException, TransactionLockedException
	{
		for (final Map.Entry<Integer, Transaction> entry : open.entrySet())
		{
			if (entry.getValue().getTransactionId() == transactionId)
			{
				return entry;
			}
		}
		if (store.contains(transactionId))
		{
			throw new TransactionLockedException("Transaction " + transactionId + " is not open");
		}
		throw new NoSuchTransactionException("Transaction " + transactionId + " is not stored");
	}

	/**
	 * Reads a stored transaction; a record that can't be read (bad checksum, I/O error) gives an
	 * InvalidArgumentException.
	 */
	public synchronized @NotNull Transaction getTransaction(final long transactionId) throws InvalidArgumentException, NoSuchTransactionException
	{
		try
		{
			return store.read(transactionId);
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException(e.getMessage());
		}
	}

	public synchronized long getFirstStoredTransactionId()
	{
		return store.getFirstStoredTransactionId();
	}

	public synchronized long getLastStoredTransactionId()
	{
		return store.getLastStoredTransactionId();
	}

	public synchronized long getStoredTransactionCount()
	{
		return store.getStoredTransactionCount();
	}

	public @NotNull MIDTransactionStore getTransactionStore()
	{
		return store;
	}
}
