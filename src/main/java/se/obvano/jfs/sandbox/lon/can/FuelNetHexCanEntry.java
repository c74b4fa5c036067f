/*
 * Entry whose description is just its message type name, built through its own factories rather
 * than the dispatch in FuelNetCanEntry.
 */
package se.obvano.jfs.sandbox.lon.can;

import org.jetbrains.annotations.NotNull;

public final class FuelNetHexCanEntry extends FuelNetCanEntry {
    /**
     * Copies the slice data[start, start+len), so the entry keeps its own array.
     */
    public static     @NotNull  FuelNetCanEntry createFromData(long timestamp, int canId, final @NotNull byte[] data, int start, int len) {
        byte[] dataOut = new byte[len];
        System.arraycopy(data,start,dataOut,0,len);
        return createFromData(timestamp, canId, dataOut);
    }

    public static     @NotNull  FuelNetCanEntry createFromData(long timestamp, int canId, final @NotNull byte[] data) {
        return new FuelNetHexCanEntry(timestamp, canId, data);
    }

    private FuelNetHexCanEntry(long timeStamp, int canId, final @NotNull byte[] data) {
        super(timeStamp, canId, data);
    }

    @Override
    public String  toString() {
        // Prints the enum constant name, e.g. PORT_CMD for an id whose low bits are 01.
        return getType().toString();
    }

}
