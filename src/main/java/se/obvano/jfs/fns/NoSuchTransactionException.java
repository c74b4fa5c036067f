package se.obvano.jfs.fns;

/**
 * No transaction with the given id is stored.
 */
public class NoSuchTransactionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoSuchTransactionException(final String message)
	{
		super(message);
	}
}
