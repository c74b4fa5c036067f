package se.obvano.jfs.lib.logging;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

/**
 * The log levels, each mapped on a java.util.logging level.
 */
public enum LogLevel
{
	DEBUG(Level.FINE),
	INFO(Level.INFO),
	WARNING(Level.WARNING);

	private final @NotNull Level level;

	LogLevel(final @NotNull Level level)
	{
		this.level = level;
	}

	public @NotNull Level getLevel()
	{
		return level;
	}
}
