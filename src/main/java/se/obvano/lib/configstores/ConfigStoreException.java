package se.obvano.lib.configstores;

/**
 * A configuration store could not be read or written.
 */
public class ConfigStoreException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigStoreException(final String message)
	{
		super(message);
	}
}
