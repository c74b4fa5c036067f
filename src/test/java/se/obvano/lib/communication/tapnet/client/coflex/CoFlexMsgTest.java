/*
 * Tests CoFlexMsg encoding of a header of variables and a root tag holding nested tags with typed
 * variables. A message is written as bytes or as a frame on a stream and then read back. Round
 * trips are compared through toString, which prints the whole tree. Other tests pin the exact byte
 * layout, refuse values outside their data type when they are added, and refuse short, long or
 * unknown input with IOException.
 */
package se.obvano.lib.communication.tapnet.client.coflex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;

class CoFlexMsgTest {

    @Test
    void everyDataTypeEncodesAndDecodes() throws IOException {
        final CoFlexMsg msg = CoFlexMsg.createMsg();
        // An app type is accepted as an UNSIGNED_32 value and reads back as its id, which getById
        // turns into the enum again.
        msg.getHeader().addVariable(CoFlexVarId.RECEIVER_TYPE, CoFlexDataTypeId.UNSIGNED_32, CoFlexAppType.FLEX_WORKER);
        // The largest unsigned 32-bit value is passed as a long, and getValue returns it as that
        // long.
        msg.getHeader().addVariable(CoFlexVarId.RECEIVER_ID, CoFlexDataTypeId.UNSIGNED_32, 0xFFFFFFFFL);
        final CoFlexTag status = msg.getRootTag().addTag(CoFlexTagId.STATUS_ACK);
        status.addVariable(CoFlexVarId.CONTROLLER_STATUS, CoFlexDataTypeId.SIGNED_32, Integer.MIN_VALUE);
        // The text mixes non-ASCII letters, quotes and a symbol outside Latin-1 to test the string
        // encoding.
        status.addVariable(CoFlexVarId.STATUS_TEXT, CoFlexDataTypeId.STRING_16, "Åtta \"pumpar\" ✓");
        // addTag returns the tag it added, so this chain builds ROOT, then PARAMS_REQ, then
        // TERMINAL.
        final CoFlexTag terminal = msg.getRootTag().addTag(new CoFlexTag(CoFlexTagId.PARAMS_REQ)).addTag(new CoFlexTag(CoFlexTagId.TERMINAL));
        // 0xFFFF is the top of UNSIGNED_16 and must read back as 65535, not as a negative value.
        terminal.addVariable(CoFlexVarId.RESTART_CODE, CoFlexDataTypeId.UNSIGNED_16, 0xFFFF);
        terminal.addVariable(CoFlexVarId.INSTALLATION_START, CoFlexDataTypeId.BOOLEAN, true);
        terminal.addVariable(CoFlexVarId.INSTALLATION_DONE, CoFlexDataTypeId.BOOLEAN, false);

        final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // writeFrame and readFrame are the stream pair, while toBytes and fromBytes, tested below,
        // are the array pair.
        msg.writeFrame(frames);
        final CoFlexMsg back = CoFlexMsg.readFrame(new ByteArrayInputStream(frames.toByteArray()));

        assertEquals(msg.toString(), back.toString());
        assertEquals(CoFlexAppType.FLEX_WORKER, CoFlexAppType.getById(back.getHeader().getVariable(CoFlexVarId.RECEIVER_TYPE).getValueAsInt()));
        assertEquals(0xFFFFFFFFL, back.getHeader().getVariable(CoFlexVarId.RECEIVER_ID).getValue());
        final CoFlexTag terminalBack = back.getRootTag().getTag(CoFlexTagId.PARAMS_REQ).getTag(CoFlexTagId.TERMINAL);
        assertEquals(65535, terminalBack.getVariable(CoFlexVarId.RESTART_CODE).getValueAsInt());
    }

    @Test
    void theWireLayoutIsFixed() throws IOException {
        final CoFlexMsg msg = CoFlexMsg.createMsg();
        msg.getHeader().addVariable(CoFlexVarId.RECEIVER_ID, CoFlexDataTypeId.UNSIGNED_16, 1);
        msg.getRootTag().addTag(CoFlexTagId.STATUS_ACK).addVariable(CoFlexVarId.STATUS_TEXT, CoFlexDataTypeId.STRING_16, "ok");
        final byte[] expected = {
            0, 1, 0, 1, 0, 2, 2, 0, 1, 0, 0,                            // HEADER, 1 variable: RECEIVER_ID u16 1, no tags
            0, 2, 0, 0, 0, 1,                                           // ROOT, no variables, 1 tag
            0, 10, 0, 1, 0, 11, 5, 0, 2, 'o', 'k', 0, 0 };              // STATUS_ACK, STATUS_TEXT string "ok"
        // toBytes must match the table byte for byte, and fromBytes must rebuild the same message
        // from it.
        assertArrayEquals(expected, msg.toBytes());
        assertEquals(msg.toString(), CoFlexMsg.fromBytes(expected).toString());
    }

    @Test
    void valuesOutsideTheirTypeAreRefused() {
        final CoFlexTag tag = new CoFlexTag(CoFlexTagId.TERMINAL);
        // Each value lies outside its data type or has the wrong Java type. The cases are 65536
        // for UNSIGNED_16, -1 for UNSIGNED_32, 2^31 for SIGNED_32, and an int for BOOLEAN and
        // STRING_16.
        assertThrows(IllegalArgumentException.class, () -> tag.addVariable(CoFlexVarId.RESTART_CODE, CoFlexDataTypeId.UNSIGNED_16, 65536));
        assertThrows(IllegalArgumentException.class, () -> tag.addVariable(CoFlexVarId.RECEIVER_ID, CoFlexDataTypeId.UNSIGNED_32, -1));
        assertThrows(IllegalArgumentException.class, () -> tag.addVariable(CoFlexVarId.CONTROLLER_STATUS, CoFlexDataTypeId.SIGNED_32, 1L << 31));
        assertThrows(IllegalArgumentException.class, () -> tag.addVariable(CoFlexVarId.INSTALLATION_DONE, CoFlexDataTypeId.BOOLEAN, 1));
        assertThrows(IllegalArgumentException.class, () -> tag.addVariable(CoFlexVarId.STATUS_TEXT, CoFlexDataTypeId.STRING_16, 5));
        // getById throws for an id that matches no app type.
        assertThrows(IllegalArgumentException.class, () -> CoFlexAppType.getById(99));
    }

    @Test
    void damagedInputIsRefused() {
        final CoFlexMsg msg = CoFlexMsg.createMsg();
        msg.getRootTag().addTag(CoFlexTagId.STATUS_ACK).addVariable(CoFlexVarId.CONTROLLER_STATUS, CoFlexDataTypeId.SIGNED_32, 3);
        final byte[] data = msg.toBytes();
        // Both one byte short and one byte extra fail, so fromBytes must use up the input exactly.
        assertThrows(IOException.class, () -> CoFlexMsg.fromBytes(Arrays.copyOf(data, data.length - 1)));
        assertThrows(IOException.class, () -> CoFlexMsg.fromBytes(Arrays.copyOf(data, data.length + 1)));
        final byte[] unknownTag = data.clone();
        // Byte 1 is the low byte of the first tag's id, and 99 matches no tag id.
        unknownTag[1] = 99;
        assertThrows(IOException.class, () -> CoFlexMsg.fromBytes(unknownTag));
        // A stream holding only these four bytes makes readFrame throw IOException instead of
        // returning a message.
        assertThrows(IOException.class, () -> CoFlexMsg.readFrame(new ByteArrayInputStream(new byte[] {0x7F, 0, 0, 0})));
    }
}
