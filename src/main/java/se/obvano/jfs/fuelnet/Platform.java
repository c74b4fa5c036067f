package se.obvano.jfs.fuelnet;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.system.PlatformType;

/**
 * The platform the FuelNet programs run on and its log and data folders, read from the settings
 * fuelnet.platform (NONE, PC or ITC; default PC), fuelnet.logPath (default log) and
 * fuelnet.dataPath (default data), relative paths under the working directory.
 */
public final class Platform
{
	private static final Platform INSTANCE = new Platform();

	private Platform()
	{
	}

	public static @NotNull Platform getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Returns the platform type of the setting fuelnet.platform.
	 *
	 * @throws IllegalArgumentException when the setting names no platform type
	 */
	public @NotNull PlatformType getPlatformType()
	{
		final String value = System.getProperty("fuelnet.platform", "PC");
		try
		{
			return PlatformType.valueOf(value.trim().toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException e)
		{
			throw new IllegalArgumentException("Unknown platform type in fuelnet.platform: " + value, e);
		}
	}

	/**
	 * Returns the log folder, made if missing.
	 */
	public @NotNull File getLogPath()
	{
		return folder("fuelnet.logPath", "log");
	}

	/**
	 * Returns the data folder, made if missing.
	 */
	public @NotNull File getDataPath()
	{
		return folder("fuelnet.dataPath", "data");
	}

	private static @NotNull File folder(final @NotNull String setting, final @NotNull String defaultPath)
	{
		final File folder = new File(System.getProperty(setting, defaultPath));
		folder.mkdirs();
		return folder;
	}
}
