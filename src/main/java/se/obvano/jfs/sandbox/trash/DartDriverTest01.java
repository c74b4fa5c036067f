/*
 * Exercises the DART level-2 parser and the CRC16 checksum on hand-built byte arrays, with no
 * serial port involved. It prints the CRC of one array's leading bytes in hex. It then feeds
 * another array through the parser one byte at a time, printing each message returned and, for
 * data messages, their nested level-3 messages. The same array is then parsed a second time
 * through the same parser instance.
 */
package se.obvano.jfs.sandbox.trash;

import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2DataMessage;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Message;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Parser;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.integrity.CheckSum16Type;
import se.obvano.lib.integrity.Checksum16;
import se.obvano.lib.throwable.InvalidArgumentException;

public final class DartDriverTest01 {
    private final static Logging LOGGING;
    static {
        // Runs first, so the console setup comes before the getInstance call below.
        Logging.setupConsoleOnly(LogLevel.DEBUG);
        // The anonymous class's enclosing class is this class, so the logger is named after
        // DartDriverTest01 without a hard-coded string.
        LOGGING = Logging.getInstance(new Object() {}.getClass().getEnclosingClass().getName());
    }

    public static void main(String[] args) throws InterruptedException, InvalidArgumentException {
        byte[] msg1 = {80, 48, 1, 1, 0, 3, 4, 0, 0, 0, 2, 3, 4, 0, 0, 0, 18, 3, 4, 0, 0, 0, 0, 3, 4, 0, 0, 0, 16, 3, 4, 0, 0, 0, 17, 0, 0, 16, 3, 4, 0, 0, 0, 17, 3, 4, 0, 0, 0, 0, 3, 4, 0, 0, 0, 16, 3, 4, 0, 0, 0, 18, 22, -11, 3, -6, 3, 4, 0, 0, 0, 0, 3, 4, 0};
        byte[] msg2 = {80, 51, 3, 4, 0, 0, 0, 02, 3, 4, 0, 0, 0, 18, 87, 105, 3, -6};
        byte[] msg3 = {80, 48, 1, 1, 0, Logging.unsignedByte(159), 92, 3, -6};
        byte[] msg4 = {80, 62, 2, 8, 0, 0, 7, 50, 0, 0, 22, -6, -6, -3, 3, -6};

        Checksum16 crc1 = Checksum16.getInstance(CheckSum16Type.CRC16);
        // msg4 has 16 bytes, so data2 receives its first 12, leaving out the last four, and CRC16
        // is run over those.
        final byte[] data2 = new byte[msg4.length - 4];
        System.arraycopy(msg4, 0, data2, 0, data2.length);
        crc1.calculateChecksum(data2);

        Logging.setAllLogLevels(LogLevel.DEBUG);

        DartLvl2Parser parser = new DartLvl2Parser();

        Checksum16 crc = Checksum16.getInstance(CheckSum16Type.CRC16);
        // msg2 has 18 bytes, so data holds its first 14. The checksum over them is printed low
        // byte first, then high byte, separated by a space.
        byte[] data = new byte[msg2.length - 4];
        System.arraycopy(msg2, 0, data, 0, data.length);
        System.out.println(Logging.bytesToHex(data));
        crc.calculateChecksum(data);
        StringBuilder sb = new StringBuilder();
        Logging.byteToHex(crc.getLowChecksum(), sb); sb.append(" ");
        Logging.byteToHex(crc.getHighChecksum(), sb);
        System.out.println("CRC: " + sb.toString());

        // Both parse runs below read whichever array this points at, so only this line changes
        // which bytes are fed in.
        byte[] parserMsg = msg3;
        int pos = 0;
        while (pos < parserMsg.length) {
            // Bytes are fed singly; a null result prints nothing, and the loop simply moves on to
            // the next byte.
            DartLvl2Message msg = parser.parse(-1, parserMsg[pos++]);
            if (msg != null) {
                // Data messages also list their nested level-3 messages, each followed by its byte
                // form in hex.
                if (msg instanceof DartLvl2DataMessage dartMsg) {
                    System.out.println("MSG: " + msg + " [" + msg + Logging.bytesToHex(msg.getData()) + ']');
                    for (FuelPointMessage lvl3Message : dartMsg.getLvl3Messages()) {
                        System.out.println("     " + lvl3Message + '[' +  Logging.bytesToHex(lvl3Message.getAsBytes()) + ']');
                    }
                } else {
                    System.out.println("MSG: " + msg + " [" + Logging.bytesToHex(msg.getData()) + ']');
                }
            }
        }

        LOGGING.info("Starting RUN 2", "main()");
        // The same parser instance is reused, so any state it kept from the first run carries into
        // this one.
        pos = 0;
        while (pos < parserMsg.length) {
            DartLvl2Message msg = parser.parse(-1, parserMsg[pos++]);
            if (msg != null) {
                if (msg instanceof DartLvl2DataMessage dartMsg) {
                    System.out.println("MSG: " + msg + " [" + msg + Logging.bytesToHex(msg.getData()) + ']');
                    for (FuelPointMessage lvl3Message : dartMsg.getLvl3Messages()) {
                        System.out.println("     " + lvl3Message + '[' +  Logging.bytesToHex(lvl3Message.getAsBytes()) + ']');
                    }
                } else {
                    System.out.println("MSG: " + msg + " [" + Logging.bytesToHex(msg.getData()) + ']');
                }
            }
        }

        System.out.println("While loop done!");

        Thread.sleep(50000);
    }
}
