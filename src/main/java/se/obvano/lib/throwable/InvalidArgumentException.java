package se.obvano.lib.throwable;

/**
 * An argument is outside what the called method accepts.
 */
public class InvalidArgumentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(final String message)
	{
		super(message);
	}
}
