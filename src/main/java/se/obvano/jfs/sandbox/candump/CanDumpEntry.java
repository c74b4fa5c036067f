/*
 * Holds one CAN dump record, with its time, id and data bytes, and prints it as a time stamp, a
 * hex id and hex data.
 */
package se.obvano.jfs.sandbox.candump;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.text.Text;

public final class CanDumpEntry {
    @NotNull final Date timeStamp;
    @NotNull final byte[] data;
    final int id;

    /**
     * The format object belongs to each entry, so no SimpleDateFormat is shared between entries.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");

    CanDumpEntry(final long timeStamp, final int id, final byte[] data) {
        this.timeStamp = new Date(timeStamp);
        this.id = id;
        this.data = data;
    }

    @Override
    public String toString() {
        return dateFormatter.format(timeStamp) + " (" + Text.toHex(id) + "):" + Text.bytesToHex(data, new boolean[] {false});
    }
}
