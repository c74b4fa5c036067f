/*
 * Checks the dual-file store end to end in a temporary folder: load throws before any file exists,
 * create writes two equal files, and each later load either writes the damaged or missing copy
 * back from the whole one or throws. The steps share the two paths and run in order, each starting
 * from the files the step before left.
 */
package se.obvano.lib.configstores.dualinifile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.lib.configstores.ConfigStoreException;

/**
 * The store in two files: one damaged or missing file is written again from the other; with
 * neither whole, load fails.
 */
class DualFileIniConfigurationStoreTest
{
	@Test
	void loadSurvivesOneDamagedFileAndFailsWithoutAWholeOne(@TempDir final Path dir) throws Exception
	{
		final Path primary = dir.resolve("1.ini");
		final Path secondary = dir.resolve("2.ini");
		assertThrows(ConfigStoreException.class, () -> DualFileIniConfigurationStore.load("GlobalStates", primary.toFile(), secondary.toFile()));

		DualFileIniConfigurationStore.create("GlobalStates", primary.toFile(), secondary.toFile());
		final String whole = Files.readString(primary);
		assertEquals(whole, Files.readString(secondary));

		// One changed character: the check line no longer fits.
		Files.writeString(secondary, whole.replace("Global", "Glob4l"));
		DualFileIniConfigurationStore.load("GlobalStates", primary.toFile(), secondary.toFile());
		assertEquals(whole, Files.readString(secondary));

		// Deleting the primary checks the repair in the other direction, from secondary to
		// primary.
		Files.delete(primary);
		DualFileIniConfigurationStore.load("GlobalStates", primary.toFile(), secondary.toFile());
		assertEquals(whole, Files.readString(primary));

		// Both copies are now broken in different ways: an unclosed section header, and a file cut
		// at half its length.
		Files.writeString(primary, "[states\n");
		Files.writeString(secondary, whole.substring(0, whole.length() / 2));
		assertThrows(ConfigStoreException.class, () -> DualFileIniConfigurationStore.load("GlobalStates", primary.toFile(), secondary.toFile()));
	}
}
