/*
 * Runs MidTest's main with its output captured, first on a new MID file and then on the same file
 * again, and checks the running totals and the table of the last five entries. A second test
 * checks that MidTestEngine drops its loaded storage when a later load fails.
 */
package se.obvano.jfs.sandbox.midtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.lib.throwable.InvalidArgumentException;

class MidTestTest {

    /**
     * Swaps in a UTF-8 stream for System.out. The finally block restores the original even when
     * main throws.
     */
    private static String run(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            MidTest.main(args);
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void addsAndVerifiesOnANewFileThenOnTheSameFileAgain(@TempDir Path dir) throws Exception {
        String mid = dir.resolve("test.mid").toString();
        assertTrue(run(mid, "30").contains("Verified 30 transactions"));
        // The second run adds 20 to the 30 already in the file, so 50 transactions are verified
        // and the section's current value is 50.
        String second = run(mid, "20");
        assertTrue(second.contains("Verified 50 transactions"), second);
        assertTrue(second.contains("Section 0: 1..300000, current 50"), second);
        String table = second.substring(second.indexOf("<table>"));
        // A limit of -1 keeps trailing empty parts, so the count of "<tr><td>" is the number of
        // parts minus 1. Five rows, 46 to 50, are the last five of 50 entries.
        assertEquals(5, table.split("<tr><td>", -1).length - 1, table);
        assertTrue(table.contains("<tr><td>46</td><td>46</td>") && table.contains("<tr><td>50</td><td>50</td>"), table);
    }

    @Test
    void aFileThatFailsToLoadLeavesNoStorageLoaded(@TempDir Path dir) throws Exception {
        File mid = dir.resolve("test.mid").toFile();
        MidTestEngine.create(mid, 99, 1000, 512);
        MidTestEngine engine = new MidTestEngine();
        engine.load(mid);
        // other.mid is never created, so its load throws, and afterwards no storage is selected,
        // not even the one loaded before.
        assertThrows(InvalidArgumentException.class, () -> engine.load(dir.resolve("other.mid").toFile()));
        assertEquals("No MID storage selected", assertThrows(InvalidArgumentException.class, engine::getLast5Entries).getMessage());
    }
}
