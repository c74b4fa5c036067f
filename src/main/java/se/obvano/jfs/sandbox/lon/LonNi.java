/*
 * Three constants, each exposing through getId the one-byte id given to its constructor; the
 * direction argument is not stored.
 */
package se.obvano.jfs.sandbox.lon;

import se.obvano.lib.Utils;

public enum LonNi {

    NI_NULL(3, Utils.unsignedByte(0)),
    NI_X_OFF(3, Utils.unsignedByte(1)),
    NI_X_ON(3, Utils.unsignedByte(2));

    private final byte id;

    LonNi(int direction, byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }
}
