/*
 * Maps the two low id bits to four message types, each with a four-letter abbreviation.
 */
package se.obvano.jfs.sandbox.lon.can;

import org.jetbrains.annotations.NotNull;

public enum    FuelNetCanMsgType {
    DATA (0b0_0000_0000_000_00,                   "DATA"),
    PORT_CMD (0b0_0000_0000_000_01,               "PCMD"),
    MODULE_CMD (0b0_0000_0000_000_10,             "MCMD"),
    FIRMWARE_DATA (0b0_0000_0000_000_11,          "FDAT")
    ;

    /**
     * The type's two-bit code, as it appears in bits 0-1 of an id.
     */
    final   int canId;
    final @NotNull String abbreviation;

    FuelNetCanMsgType(int canId, final @NotNull String abbreviation) {
        this.canId = canId;
        this.abbreviation = abbreviation;
    }

    public  int getCanId() {
        return canId;
    }

    @NotNull String getAbbreviation() {
        return abbreviation;
    }



    public static @NotNull FuelNetCanMsgType getByCanId(int canId) {
        // Only bits 0-1 count, so any id maps to a constant: 0x1A5 & 0b11 = 1 gives PORT_CMD.
        switch(canId & 0b11) {
            case 0: return DATA;
            case 1: return PORT_CMD;
            case 2: return MODULE_CMD;
            case 3: return FIRMWARE_DATA;
        }
        return FIRMWARE_DATA;
    }

}
