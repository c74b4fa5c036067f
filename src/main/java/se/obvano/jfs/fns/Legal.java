package se.obvano.jfs.fns;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * Where the final transactions of the fuel points are kept for the legal record.
 */
public interface Legal
{
	/**
	 * Stores a transaction, filled in by the caller, as final.
	 */
	void registerExternalTransaction(@NotNull Transaction transaction) throws IOException, NoSuchTransactionException, TransactionLockedException;

	/**
	 * Returns a stored transaction.
	 */
	@NotNull Transaction getTransaction(long transactionId) throws InvalidArgumentException, NoSuchTransactionException;
}
