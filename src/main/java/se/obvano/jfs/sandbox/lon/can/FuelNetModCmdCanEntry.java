package se.obvano.jfs.sandbox.lon.can;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.Utils;

public class FuelNetModCmdCanEntry extends FuelNetCanEntry {
    /**
     * A first payload byte of 0xFC selects the short-stack subtype; an empty payload is a plain
     * command.
     */
    public static     @NotNull  FuelNetCanEntry createFromData(long timestamp, int canId, final @NotNull byte[] data) {
        switch(data.length == 0 ? -1 : Utils.unsignedInt(data[0])) {
            case 0b1111_1100: return new FuelNetSSMsgICanEntry(timestamp, canId, data);
            default: return new FuelNetModCmdCanEntry(timestamp, canId, data);
        }
    }

    protected FuelNetModCmdCanEntry(long timeStamp, int canId, final @NotNull byte[] data) {
        super(timeStamp, canId, data);
    }

    @Override
    public String  toString() {
        return String.format("MCMD");
    }

}
