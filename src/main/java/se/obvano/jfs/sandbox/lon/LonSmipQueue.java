/*
 * Maps queue numbers to constants carrying a one-byte id and a readable label, and decodes a
 * received byte back to a constant with getById.
 */
package se.obvano.jfs.sandbox.lon;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.Utils;

public enum LonSmipQueue {

    UNKNOWN(0xFF, "Unknown"),
    NONE(0, "No queue"),
    TX_QUEUE(2, "Transaction queue"),
    PRIORITY_TX_QUEUE(3, "Priority transaction queue"),
    NON_TX_QUEUE(4, "Non-transaction queue"),
    PRIORITY_NON_TX_QUEUE(5, "Priority non-transaction queue"),
    RESPONSE(6, "Response msg & completion event queue"),
    INCOMING(8, "Received message queue");

    private byte id;
    private final @NotNull String label;


    LonSmipQueue(int queue, @NotNull String label) {
        this.id = Utils.unsignedByte(queue);
        this.label = label;
    }

    public byte getId() {
        return id;
    }

    public @NotNull String getLabel() {
        return label;
    }

    /**
     * Only the low four bits of id are matched, so 0x32 resolves like 0x02 to TX_QUEUE; 0, 1, 7
     * and 9 to 15 all yield UNKNOWN, so NONE is never returned and the result is never null.
     */
    public static @NotNull LonSmipQueue getById(byte id) {
        switch(Utils.unsignedByte(id & 0x0F)) {
            case 2: {
                return TX_QUEUE;
            }
            case 3: {
                return PRIORITY_TX_QUEUE;
            }
            case 4: {
                return NON_TX_QUEUE;
            }
            case 5: {
                return PRIORITY_NON_TX_QUEUE;
            }
            case 6: {
                return RESPONSE;
            }
            case 8: {
                return INCOMING;
            }
            default: {
                return UNKNOWN;
            }
        }
    }
}
