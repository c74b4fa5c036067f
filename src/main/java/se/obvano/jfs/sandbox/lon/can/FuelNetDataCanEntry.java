/*
 * Entry for DATA-type ids, which FuelNetCanEntry's factory creates when the id's two low bits are
 * 0.
 */
package se.obvano.jfs.sandbox.lon.can;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.text.Text;

public final class FuelNetDataCanEntry extends FuelNetCanEntry {
    protected FuelNetDataCanEntry(long timeStamp, int canId, final @NotNull byte[] data) {
        super(timeStamp, canId, data);
    }

    public static @NotNull FuelNetCanEntry createFromData(long timestamp, int canId, final @NotNull byte[] data) {
       return new FuelNetDataCanEntry(timestamp, canId, data);
    }

    @Override
    public @NotNull String  toString() {
        // Shows the decoded port (1-8) and the payload bytes as hex.
        return String.format("Data on port %d - %s", getPort(), Text.bytesToHex(getData()));
    }

}
