/*
 * Adds the bytes of a fixed array into a short, keeps the low 7 bits of the sum, sets bit 0x40 and
 * prints the result in hex.
 */
package se.obvano.jfs.sandbox.trash;

import se.obvano.lib.Utils;
import se.obvano.lib.integrity.CheckSum16Type;
import se.obvano.lib.integrity.Checksum16;
import se.obvano.lib.text.Text;
import se.obvano.lib.throwable.InvalidArgumentException;

public final class Test5 {
    public static void main(String[] args) throws InvalidArgumentException {
        byte[] data = {(byte)0x02,(byte)0x31,(byte)0x34,(byte)0x34,(byte)0x39,(byte)0x31,(byte)0x35,(byte)0x33,(byte)0x39,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x31,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x31};
        Checksum16.getInstance(CheckSum16Type.FLETCHER_16);
        short sum = 0;
        for (byte s : data) {
            sum += Utils.unsignedByte(s);
        }
        // Only the low 7 bits survive, so any wraparound of the short does not matter and the
        // printed value lies in 0x40..0x7F. For example, a sum of 0x1A5 gives 0x25 | 0x40 = 0x65.
        System.out.println(Text.toHex((sum & 0x7F) | 0x40));
    }
}
