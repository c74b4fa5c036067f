package se.obvano.jfs.fuelnet.modules;

/**
 * Thrown when no module (of the kind asked for) has the given module number.
 */
public class NoSuchModuleException extends Exception
{
	public NoSuchModuleException(final String message)
	{
		super(message);
	}
}
