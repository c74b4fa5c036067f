/*
 * Entry for firmware-data ids (low bits 3), which also serves as the default branch of
 * FuelNetCanEntry's factory.
 */
package se.obvano.jfs.sandbox.lon.can;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.text.Text;

public final class FuelNetFWDataCanEntry extends FuelNetCanEntry {
    protected FuelNetFWDataCanEntry(long timeStamp, int canId, final @NotNull byte[] data) {
        super(timeStamp, canId, data);
    }

    public static @NotNull FuelNetCanEntry createFromData(long timestamp, int canId, final @NotNull byte[] data) {
       return new FuelNetFWDataCanEntry(timestamp, canId, data);
    }

    @Override
    public @NotNull String  toString() {
        // Unlike the data entry, this leaves out the port and shows only the payload as hex.
        return String.format("FW data - %s", Text.bytesToHex(getData()));
    }

}
