package se.obvano.lib.configstores.dualinifile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.lib.configstores.ConfigStoreException;

/**
 * A configuration store in INI form ({@code [section]}, {@code key=value}, {@code ;} comments)
 * kept in two files, each ending in a line {@code ;crc32=XXXXXXXX} over the text before it. A file
 * that is missing or damaged is written again from the other; the files are written one after the
 * other, each through a temporary file, so one of them is always whole.
 */
public final class DualFileIniConfigurationStore
{
	private static final String CHECK_PREFIX = ";crc32=";
	private static final Pattern LINE = Pattern.compile("\\s*(|;.*|\\[[^\\]]+\\]|[^=\\[;]+=.*)");

	private final @NotNull String name;
	private final @NotNull File primary;
	private final @NotNull File secondary;
	/** The text of the store, without the check line. */
	private final @NotNull String text;

	private DualFileIniConfigurationStore(final @NotNull String name, final @NotNull File primary, final @NotNull File secondary, final @NotNull String text)
	{
		this.name = name;
		this.primary = primary;
		this.secondary = secondary;
		this.text = text;
	}

	/**
	 * Reads the store from its files, writing a missing or damaged one again from the other.
	 *
	 * @throws ConfigStoreException when neither file is whole, or the damaged one can't be written
	 */
	public static @NotNull DualFileIniConfigurationStore load(final @NotNull String name, final @NotNull File primary, final @NotNull File secondary)
			throws ConfigStoreException
	{
		final String first = read(primary);
		final String second = read(secondary);
		if (first == null && second == null)
		{
			throw new ConfigStoreException("Store " + name + ": neither " + primary + " nor " + secondary + " is whole");
		}
		final DualFileIniConfigurationStore store = new DualFileIniConfigurationStore(name, primary, secondary, first != null ? first : second);
		if (first == null)
		{
			store.write(primary);
		}
		else if (!first.equals(second))
		{
			store.write(secondary);
		}
		return store;
	}

	/**
	 * Makes an empty store, writing both files.
	 *
	 * @throws ConfigStoreException when a file can't be written
	 */
	public static @NotNull DualFileIniConfigurationStore create(final @NotNull String name, final @NotNull File primary, final @NotNull File secondary)
			throws ConfigStoreException
	{
		final DualFileIniConfigurationStore store = new DualFileIniConfigurationStore(name, primary, secondary, "; " + name + "\n");
		store.write(primary);
		store.write(secondary);
		return store;
	}

	/**
	 * Returns the text of the file without its check line, null when it is missing or damaged.
	 */
	private static @Nullable String read(final @NotNull File file)
	{
		final String content;
		try
		{
			content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
		final int check = content.lastIndexOf(CHECK_PREFIX);
		if (check < 0 || (check > 0 && content.charAt(check - 1) != '\n'))
		{
			return null;
		}
		final String text = content.substring(0, check);
		final List<String> lines = Arrays.asList(text.split("\n"));
		if (!content.substring(check + CHECK_PREFIX.length()).trim().equals(crc(text)) || !lines.stream().allMatch(line -> LINE.matcher(line).matches()))
		{
			return null;
		}
		return text;
	}

	private static @NotNull String crc(final @NotNull String text)
	{
		final CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%08X", crc.getValue());
	}

	private void write(final @NotNull File file) throws ConfigStoreException
	{
		final File temporary = new File(file.getPath() + ".tmp");
		try
		{
			Files.writeString(temporary.toPath(), text + CHECK_PREFIX + crc(text) + "\n", StandardCharsets.UTF_8);
			Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e)
		{
			throw new ConfigStoreException("Store " + name + ": " + file + " not written: " + e.getMessage());
		}
	}
}
