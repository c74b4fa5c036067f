package se.obvano.jfs.lib.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.lib.Utils;
import se.obvano.lib.text.Text;

/**
 * A named logger on top of java.util.logging, with the set-up of the console and the rotating
 * log files and per-logger levels. The handlers pass everything; the levels are kept on the
 * loggers, so one logger can be set to DEBUG while the rest log INFO.
 */
public class Logging
{
	private static final Formatter FORMATTER = new Formatter()
	{
		@Override
		public String format(final LogRecord record)
		{
			final StringBuilder sb = new StringBuilder();
			sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())))
			  .append(' ').append(record.getLevel().getName())
			  .append(' ').append(record.getSourceClassName())
			  .append('.').append(record.getSourceMethodName())
			  .append(": ").append(record.getMessage())
			  .append(System.lineSeparator());
			if (record.getThrown() != null)
			{
				final StringWriter trace = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(trace));
				sb.append(trace);
			}
			return sb.toString();
		}
	};

	static
	{
		setupConsoleOnly(LogLevel.INFO);
	}

	private final @NotNull Logger logger;

	protected Logging(final @NotNull String name)
	{
		logger = Logger.getLogger(name);
	}

	/**
	 * Returns the logger of the given name, usually a class name.
	 */
	public static @NotNull Logging getInstance(final @NotNull String name)
	{
		return new Logging(name);
	}

	/**
	 * Logs to the console only, at the given level.
	 */
	public static synchronized void setupConsoleOnly(final @NotNull LogLevel level)
	{
		final Logger root = resetRoot();
		root.addHandler(createConsoleHandler());
		setAllLogLevels(level);
	}

	/**
	 * Logs to the console and to rotating files base0.log, base1.log, ... beside base, each at
	 * most maxFileSize bytes, keeping fileCount files. Without a writable folder it logs to the
	 * console alone and says so.
	 */
	public static synchronized void setupAll(final @NotNull LogLevel level, final @NotNull File base, final int maxFileSize, final int fileCount)
	{
		final Logger root = resetRoot();
		root.addHandler(createConsoleHandler());
		setAllLogLevels(level);
		try
		{
			final File folder = base.getAbsoluteFile().getParentFile();
			if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			{
				throw new IOException("Can't create " + folder);
			}
			final FileHandler files = new FileHandler(base.getPath() + "%g.log", maxFileSize, fileCount, true);
			files.setFormatter(FORMATTER);
			files.setLevel(Level.ALL);
			root.addHandler(files);
		}
		catch (IOException e)
		{
			root.logp(Level.WARNING, Logging.class.getName(), "setupAll()", "No log files: " + e.getMessage());
		}
	}

	/**
	 * Sets every logger to the given level.
	 */
	public static synchronized void setAllLogLevels(final @NotNull LogLevel level)
	{
		final LogManager manager = LogManager.getLogManager();
		for (final String name : java.util.Collections.list(manager.getLoggerNames()))
		{
			final Logger logger = manager.getLogger(name);
			if (logger != null && logger.getLevel() != null)
			{
				logger.setLevel(level.getLevel());
			}
		}
		Logger.getLogger("").setLevel(level.getLevel());
	}

	/**
	 * Sets one logger (and those below it that have no level of their own) to the given level.
	 */
	public static void setLogLevel(final @NotNull String loggerName, final @NotNull LogLevel level)
	{
		Logger.getLogger(loggerName).setLevel(level.getLevel());
	}

	/**
	 * Returns the bytes as space separated hex.
	 */
	public static @NotNull String bytesToHex(final @NotNull byte[] data)
	{
		return Text.bytesToHex(data);
	}

	/**
	 * Appends the byte as two hex digits.
	 */
	public static void byteToHex(final byte value, final @NotNull StringBuilder sb)
	{
		sb.append(Text.byteToHex(value));
	}

	/**
	 * Returns the low 8 bits of the value as a byte.
	 */
	public static byte unsignedByte(final int value)
	{
		return Utils.unsignedByte(value);
	}

	public void debug(final @NotNull String message, final @NotNull String method)
	{
		log(Level.FINE, message, method, null);
	}

	public void info(final @NotNull String message, final @NotNull String method)
	{
		log(Level.INFO, message, method, null);
	}

	public void warning(final @NotNull String message, final @NotNull String method)
	{
		log(Level.WARNING, message, method, null);
	}

	public void warning(final @NotNull String message, final @NotNull String method, final @Nullable Throwable thrown)
	{
		log(Level.WARNING, message, method, thrown);
	}

	public void error(final @NotNull String message, final @NotNull String method)
	{
		log(Level.SEVERE, message, method, null);
	}

	public void error(final @NotNull String message, final @NotNull String method, final @Nullable Throwable thrown)
	{
		log(Level.SEVERE, message, method, thrown);
	}

	public void severe(final @NotNull String message, final @NotNull String method)
	{
		log(Level.SEVERE, message, method, null);
	}

	public void severe(final @NotNull String message, final @NotNull String method, final @Nullable Throwable thrown)
	{
		log(Level.SEVERE, message, method, thrown);
	}

	private void log(final @NotNull Level level, final @NotNull String message, final @NotNull String method, final @Nullable Throwable thrown)
	{
		logger.logp(level, logger.getName(), method, message, thrown);
	}

	private static @NotNull Logger resetRoot()
	{
		final Logger root = Logger.getLogger("");
		for (final Handler handler : root.getHandlers())
		{
			root.removeHandler(handler);
			handler.close();
		}
		return root;
	}

	private static @NotNull Handler createConsoleHandler()
	{
		final ConsoleHandler console = new ConsoleHandler();
		console.setFormatter(FORMATTER);
		console.setLevel(Level.ALL);
		return console;
	}
}
