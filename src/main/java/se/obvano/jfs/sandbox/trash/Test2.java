package se.obvano.jfs.sandbox.trash;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.Utils;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.TCPIPClientComBus;
import se.obvano.lib.communication.combus.TCPPerformance;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.text.Text;

/**
 * Connects as a TCP client on port 12345 (host: system property trash.Test2.host), sends one five-byte
 * command plus a checksum byte, then prints each block read, up to 40 bytes, without end.
 */
public final class Test2 {

    public static void main(String[] args) throws IOException {
        TCPIPClientComBus comBus = new TCPIPClientComBus("Test", CDLProtocol.UNDEFINED,
                System.getProperty("trash.Test2.host", "192.168.137.126"), 12345, TCPPerformance.MAX_THROUGHPUT, 10, new File("."), 10);

        if (comBus.reserveBus()) {
            try {
                sendMessage(comBus, 0xF1,0,0,0,0); // 40 byte data block
                final byte[] buffer = new byte[40];
                while(true) {
                    // An IOException on a read is ignored and the loop retries; the loop ends when
                    // the server has closed the connection (-1).
                    try {
                        final int size = comBus.read(buffer, 10);
                        if (size > 0) {
                            System.out.println(Text.bytesToHex(buffer, 0, size, false));
                        } else if (size < 0) {
                            break;
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            finally {
                // Sits in finally, so the reserved bus is released even when the loop ends with an
                // exception.
                comBus.releaseBus();
            }
        }
    }

    /**
     * Sends a message.
     *
     * @param combus     the combus
     * @param byte0      message byte 1/5
     * @param byte1      message byte 2/5
     * @param byte2      message byte 3/5
     * @param byte3      message byte 4/5
     * @param byte4      message byte 5/5
     * @throws IOException if writing fails
     */
    private static void sendMessage(final @NotNull ComBus combus, final int byte0, final int byte1, final int byte2,
                                    final int byte3, final int byte4) throws IOException {
        combus.write(createMessage(byte0, byte1, byte2, byte3, byte4));
    }

    /**
     * Creates a message.
     *
     * @param byte0      message byte 1/5
     * @param byte1      message byte 2/5
     * @param byte2      message byte 3/5
     * @param byte3      message byte 4/5
     * @param byte4      message byte 5/5
     * @return the message
     */
    private static byte[] createMessage(final int byte0, final int byte1, final int byte2, final int byte3, final int byte4) {
        // Checksum is the sum of the five values XORed with 0xFFFF. For 0xF1, 0, 0, 0, 0 it is
        // 0xF1 ^ 0xFFFF = 0xFF0E, and data[5] is built from that.
        int checksum = byte0 + byte1 + byte2 + byte3 + byte4;
        checksum ^= 0xFFFF;

        final byte[] data = new byte[6];
        data[0] = Utils.unsignedByte(byte0);
        data[1] = Utils.unsignedByte(byte1);
        data[2] = Utils.unsignedByte(byte2);
        data[3] = Utils.unsignedByte(byte3);
        data[4] = Utils.unsignedByte(byte4);
        data[5] = Utils.unsignedByte(checksum);
        return data;
    }
}
