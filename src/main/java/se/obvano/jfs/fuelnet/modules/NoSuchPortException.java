package se.obvano.jfs.fuelnet.modules;

/**
 * Thrown when a module has no port with the given number.
 */
public class NoSuchPortException extends Exception
{
	public NoSuchPortException(final String message)
	{
		super(message);
	}
}
