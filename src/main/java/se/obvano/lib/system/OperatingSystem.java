package se.obvano.lib.system;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The operating system family the program runs on.
 */
public enum OperatingSystem
{
	WINDOWS,
	LINUX,
	OTHER;

	/**
	 * Detects the family from the os.name property.
	 */
	public static @NotNull OperatingSystem detect()
	{
		final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.startsWith("windows"))
		{
			return WINDOWS;
		}
		return name.startsWith("linux") ? LINUX : OTHER;
	}
}
