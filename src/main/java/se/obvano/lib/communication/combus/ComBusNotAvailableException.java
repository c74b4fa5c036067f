package se.obvano.lib.communication.combus;

/**
 * The asked-for bus does not exist or cannot be had.
 */
public class ComBusNotAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ComBusNotAvailableException(final String message)
	{
		super(message);
	}
}
