package se.obvano.jfs.fns;

/**
 * The transaction is final (or no longer open) and can't be changed.
 */
public class TransactionLockedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TransactionLockedException(final String message)
	{
		super(message);
	}
}
