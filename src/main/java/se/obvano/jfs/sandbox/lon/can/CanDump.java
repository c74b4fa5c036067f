/*
 * Dumps a binary CAN log to standard output, one line per record. Each 21-byte record is unpacked
 * into a timestamp, an id and a payload, and FuelNetCanEntry.createFromData turns it into a typed
 * entry. The entry can be filtered by module and port from the command line, then printed as time,
 * raw hex, direction and the entry's own description.
 */
package se.obvano.jfs.sandbox.lon.can;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import se.obvano.lib.Utils;
import se.obvano.lib.rdos.RDosTime;

public final class CanDump {
    public static void main(final String[] args) throws IOException {
        String filename=null;
        String module=null;
        String port=null;
        // The cases fall through: three arguments set port, module and filename, and two set
        // module and filename; any other count prints usage and exits.
        switch(args.length) {
            case 3: port=args[2];
            case 2: module=args[1];
            case 1: filename = args[0];
                break;
            default:
                System.err.println("Use params: <filename> [module id] [module port]");
                System.exit(0);
        }
        int moduleFilter=0;
        if(module != null) {
            // Compared with getModuleId, the module field (bits 5-9) of the id.
            moduleFilter = Integer.parseInt(module);
        }
        int portFilter=0;
        if(port != null) {
            // Compared with getPort, numbered 1-8 as printed.
            portFilter = Integer.parseInt(port);
        }

        // Record layout: a 4-byte low time word, a 4-byte high time word, a 4-byte id, 8 payload
        // bytes, then 1 length byte, all little-endian.
        byte[] buffer = new byte[21];
        byte[] canData = new byte[8];
        FileInputStream fileInputStream = new FileInputStream(filename);
        boolean displayHex = true;

        // The loop stops at the first read that does not fill all 21 bytes, which includes end of
        // file.
        while (fileInputStream.read(buffer) == buffer.length) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            long timestampLow = byteBuffer.getInt();
            long timestampHigh = byteBuffer.getInt();
            long timestamp = RDosTime.RdosToTimestamp(timestampHigh, timestampLow);
            // Shifting right by 18 moves the module, port and type fields to bits 0-9, where
            // FuelNetCanEntry decodes them.
            int canId = byteBuffer.getInt()>>18;
            int len;
            for (int idx = 0; idx < 8; idx++) {
                canData[idx] = byteBuffer.get();
            }

            // Only the first len payload bytes are kept, and createFromData copies them, so
            // canData can be reused for the next record; a length above 8 makes the copy throw.
            len = Utils.unsignedInt(byteBuffer.get());
            FuelNetCanEntry particularCanMessage = FuelNetCanEntry.createFromData(timestamp, canId, canData, 0, len);
            if(module!=null) {
                if (particularCanMessage.getModuleId() != moduleFilter) {
                    continue;
                }
            }
            if(port!=null) {
                if (particularCanMessage.getPort() != portFilter) {
                    continue;
                }
            }

            String mod = String.format("MOD_%02d", particularCanMessage.getModuleId());
            String dir = particularCanMessage.isFromFns()?"FNS->"+mod:mod+"->FNS";
            System.out.println(particularCanMessage.time() + " " +
                    (displayHex?particularCanMessage.rawHex()+" ":" ")
                    + dir + " " + particularCanMessage);
        }
        fileInputStream.close();
    }
}
