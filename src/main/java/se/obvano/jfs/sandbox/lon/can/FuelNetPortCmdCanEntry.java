package se.obvano.jfs.sandbox.lon.can;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.Utils;

public class FuelNetPortCmdCanEntry extends FuelNetCanEntry {
    /**
     * A first payload byte of 0x92 selects the short-stack subtype; an empty payload is a plain
     * command.
     */
    public static     @NotNull  FuelNetCanEntry createFromData(long timestamp, int canId, final @NotNull byte[] data) {
        switch(data.length == 0 ? -1 : Utils.unsignedInt(data[0])) {
            case 0b1001_0010: return new FuelNetSSMsgCanEntry(timestamp, canId, data);
            default: return new FuelNetPortCmdCanEntry(timestamp, canId, data);
        }
    }

    protected FuelNetPortCmdCanEntry(long timeStamp, int canId, final @NotNull byte[] data) {
        super(timeStamp, canId, data);
    }

    @Override
    public String  toString() {
        return String.format("PCMD");
    }

}
