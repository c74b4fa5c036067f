package se.obvano.jfs.lib.hwbase.gpio;

/**
 * A GPIO line could not be read or set.
 */
public class GPIOException extends java.io.IOException
{
	private static final long serialVersionUID = 1L;

	public GPIOException(final String message)
	{
		super(message);
	}

	public GPIOException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
