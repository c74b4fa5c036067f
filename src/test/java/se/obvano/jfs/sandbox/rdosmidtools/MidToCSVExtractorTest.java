/*
 * Builds a sparse 1.1 GB disk image with hand-made MID slots placed where the extractor reads
 * them. It then runs the extractor in a child JVM with the temporary folder as its working
 * directory. The extractor's summary lines, the new store file and the CSV rows are then checked.
 * entry() encodes one slot and appends an MD5 of the bytes before it.
 */
package se.obvano.jfs.sandbox.rdosmidtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.lib.integrity.Hash;

class MidToCSVExtractorTest {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86_400_000L;

    /** A 128-byte RDOS MID slot, version 1 or 2, little-endian, times in seconds. */
    private static byte[] entry(int version, int valid, long startMs, int fuelPoint, int volume, int amount, int price, String unit, boolean badMd5) {
        ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        // Integer division drops the milliseconds.
        int s = (int) (startMs / 1000);
        b.putInt(valid).putInt(7).putInt(s).putInt(s + 10).putInt(s + 70).putInt(s + 80).putInt(fuelPoint).putInt(volume).putInt(amount).putInt(price);
        if (version == 2) {
            b.putInt(price);
        }
        b.putInt(0).putInt(2).putInt(3).putInt(2).putInt(2);
        b.put(Arrays.copyOf("Diesel".getBytes(StandardCharsets.UTF_8), 12)).put(Arrays.copyOf(unit.getBytes(StandardCharsets.UTF_8), 12));
        // The MD5 covers bytes 0 to position. For a bad slot, one bit of its byte 3 is flipped.
        byte[] md5 = Hash.md5(b.array(), 0, b.position());
        if (badMd5) {
            md5[3] ^= 1;
        }
        return b.put(md5).array();
    }

    @Test
    void extractsRecentEntriesOfASparseImageToANewStoreAndCsv(@TempDir Path dir) throws Exception {
        long now = System.currentTimeMillis();
        File image = dir.resolve("rdos.img").toFile();
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            // Regions that are never written read back as zeros, and those slots are among the
            // ones counted as having a bad MD5.
            f.setLength(1_100_000_000L);
            // 1,100,000,000 / 512 = 2,148,437 blocks. Subtracting 2,097,152 and 1024 gives block
            // 50,261 as the first MID block.
            long firstMidBlock = f.length() / 512 - 2 * 1024 * 1024 - 1024;
            f.seek(firstMidBlock * 512);
            f.write(entry(1, 1, now - DAY, 1, 12345, 2346, 190, "Litre", false));
            f.write(entry(2, 1, now - 2 * DAY, 2, 40000, 7996, 1999, "Litre", false));
            // The third slot is 200 days old and is the one skipped as too old. The fourth has a
            // valid flag of 0 and still appears in the CSV.
            f.write(entry(1, 1, now - 200 * DAY, 3, 5000, 1000, 200, "Litre", false));
            f.write(entry(2, 0, now - 3 * DAY, 4, 7000, 1400, 200, "Litre", false));
            // 1000 blocks further in, the 256-byte offset is the third of four 128-byte slots. Its
            // slot index is 1000 × 4 + 2 = 4002, and the next slot, 4003, gives midId 4004.
            f.seek((firstMidBlock + 1000) * 512 + 256);
            f.write(entry(1, 1, now - DAY, 1, 3000, 600, 200, "Litre", true));
            f.write(entry(2, 1, now - 4 * DAY, 5, 2500, 1250, 500, "KG", false));
        }
        // The child runs in the temporary folder, so out.csv and new_mid.dat are written there;
        // its error stream is merged into its output.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                MidToCSVExtractor.class.getName(), image.getPath(), "out.csv").directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);

        // 2,097,152 blocks of four slots: 4 saved, 1 old, every other slot fails its MD5.
        assertTrue(out.contains("Saved 4 transaction, from midId=1 to midId=4004"), out);
        assertTrue(out.contains("Skipped 1 transactions that was to old"), out);
        // 4 × 2,097,152 − 5 = 8,388,603.
        assertTrue(out.contains("Skipped " + (4 * 2097152 - 5) + " transactions that had bad MD5"), out);
        assertTrue(out.contains("new legal report number of saved fillings to be: 4"), out);
        assertTrue(Files.exists(dir.resolve("new_mid.dat")));
        // New IDs run 1 to 4 in the new store. Volume is divided by 1000 (12345 becomes 12.345),
        // and amount and price by 100 (2346 becomes 23.46, 190 becomes 1.90).
        assertEquals(List.of("ID;Dispenser;FuelPoint;Price;Volume;Amount", "1;0;1;1.90;12.345;23.46", "2;0;2;19.99;40.000;79.96",
                "3;0;4;2.00;7.000;14.00", "4;0;5;5.00;2.500;12.50"), Files.readAllLines(dir.resolve("out.csv")));
    }
}
