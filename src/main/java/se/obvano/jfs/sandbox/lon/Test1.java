/*
 * Reads fixed 128-byte records from lon.ldd in the working directory and prints, for each record,
 * a formatted timestamp, a source character and the payload in hex.
 */
package se.obvano.jfs.sandbox.lon;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.Utils;
import se.obvano.lib.rdos.RDosTime;
import se.obvano.lib.text.Text;

/**
 * Dumps the 128-byte entries of the LON log file "lon.ldd" to standard output.
 */
public final class Test1 {

    private static @NotNull final SimpleDateFormat timeStampFormatter = new SimpleDateFormat("[@yyyyMMdd HH:mm:ss.SSS]");

    public static void main(String[] args) throws IOException {
        byte[] entry = new byte[128];
        FileInputStream input = new FileInputStream("lon.ldd");
        // A short final read or end of file ends the loop, so a trailing partial record is never
        // printed.
        while(input.read(entry) == 128) {
            ByteBuffer lonData = ByteBuffer.wrap(entry);
            lonData.order(ByteOrder.LITTLE_ENDIAN);
            // The timestamp is two little-endian 32-bit words, low word first, which RDosTime
            // combines into the millisecond value given to Date.
            long timeLsb = lonData.getInt();
            long timeMsb = lonData.getInt();
            long time = RDosTime.RdosToTimestamp(timeMsb, timeLsb);
            System.out.print(timeStampFormatter.format(new Date(time)) + " ");
            // Byte 8 is printed as a character, and byte 9, read unsigned, gives the number of
            // payload bytes dumped from offset 10.
            byte source = lonData.get();
            System.out.print((char)source);
            int size = Utils.unsignedInt(lonData.get());
            System.out.println(" (" + Text.bytesToHex(entry, 10, size, false) + ")");
        }
        input.close();
    }

}
