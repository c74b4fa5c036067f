package se.obvano.jfs.fns;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;

/**
 * Turns the FNS status LED on and off; a failure to reach the LED is logged.
 */
public class LEDController
{
	private static final Logging LOGGING = Logging.getInstance(LEDController.class.getName());

	private final @NotNull FNSHardwarePlatform hwPlatform;

	public LEDController(final @NotNull FNSHardwarePlatform hwPlatform)
	{
		this.hwPlatform = hwPlatform;
	}

	public void setStatusLed(final boolean on)
	{
		try
		{
			if (on)
			{
				hwPlatform.setStatusLedOn();
			}
			else
			{
				hwPlatform.setStatusLedOff();
			}
		}
		catch (IOException e)
		{
			LOGGING.warning("Failed to set the status LED: " + e.getMessage(), "setStatusLed()");
		}
	}
}
