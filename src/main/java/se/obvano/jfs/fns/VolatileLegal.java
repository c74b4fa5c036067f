package se.obvano.jfs.fns;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A legal record held in memory only, gone when the program ends: for tests and tools.
 */
public final class VolatileLegal implements Legal
{
	private final @NotNull Map<Long, Transaction> transactions = new HashMap<>();

	/**
	 * @throws TransactionLockedException for a transaction id stored before
	 */
	@Override
	public synchronized void registerExternalTransaction(final @NotNull Transaction transaction) throws TransactionLockedException
	{
		if (transactions.containsKey(transaction.getTransactionId()))
		{
			throw new TransactionLockedException("Transaction " + transaction.getTransactionId() + " is final");
		}
		transaction.setFinal();
		transactions.put(transaction.getTransactionId(), transaction);
	}

	@Override
	public synchronized @NotNull Transaction getTransaction(final long transactionId) throws NoSuchTransactionException
	{
		final Transaction transaction = transactions.get(transactionId);
		if (transaction == null)
		{
			throw new NoSuchTransactionException("Transaction " + transactionId + " is not stored");
		}
		return transaction;
	}
}
