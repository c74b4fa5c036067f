/*
 * Incoming counterpart of FuelNetSSMsgCanEntry: a module command whose first payload byte is 0xFC,
 * selected by FuelNetModCmdCanEntry.
 */
package se.obvano.jfs.sandbox.lon.can;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.sandbox.lon.LonSmipQueue;
import se.obvano.lib.communication.lon.LonSmipCmd;
import se.obvano.lib.enumerations.InOut;

public final class FuelNetSSMsgICanEntry extends FuelNetModCmdCanEntry {

    protected FuelNetSSMsgICanEntry(long timeStamp, int canId, final @NotNull byte[] data) {
        super(timeStamp, canId, data);
    }

    @Override
    public String  toString() {
        // Same byte layout as the outgoing form, but the command is resolved in the IN direction;
        // a payload under 3 bytes throws.
        LonSmipCmd command = LonSmipCmd.getByProtocolId(InOut.IN, getData()[2]);
        LonSmipQueue queue = LonSmipQueue.getById(getData()[2]);
        return String.format("ShortStackMessage, type: %s(%s), length: %d",
                command.getDescription(), queue,
                getData()[1]);
    }

}
