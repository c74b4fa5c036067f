/*
 * A port command whose first payload byte is 0x92, selected by FuelNetPortCmdCanEntry and decoded
 * as an outgoing short-stack message.
 */
package se.obvano.jfs.sandbox.lon.can;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.sandbox.lon.LonSmipQueue;
import se.obvano.lib.communication.lon.LonSmipCmd;
import se.obvano.lib.enumerations.InOut;

public final class FuelNetSSMsgCanEntry extends FuelNetPortCmdCanEntry {
    protected FuelNetSSMsgCanEntry(long timeStamp, int canId, final @NotNull byte[] data) {
        super(timeStamp, canId, data);
    }

    @Override
    public String  toString() {
        // Byte 2 is looked up as both the OUT-direction command and the queue id, and byte 1 is
        // printed as the length; a payload under 3 bytes throws.
        LonSmipCmd command = LonSmipCmd.getByProtocolId(InOut.OUT, getData()[2]);
        LonSmipQueue queue = LonSmipQueue.getById(getData()[2]);
        return String.format("ShortStackMessage, type: %s(%s), length: %d",
                command.getDescription(), queue,
                getData()[1]);
    }

}
