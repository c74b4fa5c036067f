/*
 * Reads a binary CAN dump file as a series of 21-byte little-endian records. Each record becomes a
 * CanDumpEntry, and entries whose time stamp falls in a fixed window are printed. parse() calls
 * readEntry() and handleEntry() in a loop until a read runs past the end of the file.
 */
package se.obvano.jfs.sandbox.candump;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.rdos.RDosTime;

public final class CanDumpParser {
    @NotNull
    private final LittleEndianDataInputStream inputStream;
    /**
     * Reused for the eight payload bytes of every record; only the first length bytes are copied
     * out.
     */
    private final byte[] buffer;


    public CanDumpParser(@NotNull final File inputFile) throws FileNotFoundException {
        buffer= new byte[8];
        if(inputFile.exists()) {
            inputStream = new LittleEndianDataInputStream(new FileInputStream(inputFile));
        } else {
            throw new FileNotFoundException("File not found: " + inputFile.getAbsolutePath());
        }
    }

    public void parse() throws IOException {
        try {
            // Runs until a read past the end throws EOFException, which ends the parse; the stream
            // is closed in every case.
            while (true) {
                CanDumpEntry canEntry = readEntry();
                handleEntry(canEntry);
            }
        } catch(EOFException e) {
            return;
        } catch(IOException e) {
            throw e;
        } finally {
            inputStream.close();
        }
    }

    private CanDumpEntry readEntry() throws IOException {
        // Both 32-bit halves are masked so they stay non-negative as longs before RDosTime
        // combines them; the low half comes first in the file.
        long timeLsb = inputStream.readInt() & 0xffffffffL;
        long timeMsb = inputStream.readInt() & 0xffffffffL;
        long timestamp = RDosTime.RdosToTimestamp(timeMsb, timeLsb);
        // Two bytes between the time and the id are skipped.
        inputStream.readByte();
        inputStream.readByte();
        int id = inputStream.readUnsignedShort();
        inputStream.read(buffer);
        // The length byte follows the full eight-byte payload, so for length 3 the copy below
        // takes buffer[0] to buffer[2].
        byte length = inputStream.readByte();

        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);

        return new CanDumpEntry(timestamp, id, data);
    }

    public void handleEntry(@NotNull final CanDumpEntry canEntry) {
        // Both bounds are exclusive, in milliseconds since the epoch; entries outside them are
        // dropped without output.
        if(canEntry.timeStamp.getTime() > 1521740299556L &&  canEntry.timeStamp.getTime() < 1521741599556L) {
            System.out.println(canEntry);
        }
    }

    public static void main(String[] args) throws IOException {
        CanDumpParser parser = new CanDumpParser(new File(args[0]));
        parser.parse();
    }

}
