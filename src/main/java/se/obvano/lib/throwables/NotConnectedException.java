package se.obvano.lib.throwables;

/**
 * A send was tried while there is no connection.
 */
public class NotConnectedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NotConnectedException(final String message)
	{
		super(message);
	}
}
