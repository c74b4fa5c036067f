/*
 * Prints how setScale treats the integer 1234, giving 1234.00, 1234.00, 1234.00 and 1234.0. It
 * then writes 999.00 into a 20-byte array with toRightAlignedBCD and prints the array in hex.
 */
package se.obvano.jfs.sandbox.trash;

import java.math.BigDecimal;
import java.math.RoundingMode;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.text.Numbers;

public final class Test4 {
    public static void main(String[] args) {
        BigDecimal bd1 = new BigDecimal("1234");
        System.out.println(bd1);
        // Raising the scale needs no rounding, so setScale without a RoundingMode does not throw
        // here.
        System.out.println(bd1.setScale(2));
        System.out.println(bd1.setScale(4,RoundingMode.DOWN).setScale(2,RoundingMode.DOWN));
        System.out.println(bd1.setScale(2, RoundingMode.DOWN));
        System.out.println(bd1.setScale(1, RoundingMode.DOWN));

        final byte[] result = new byte[20];
        final BigDecimal volume = new BigDecimal("999");
        final BigDecimal volumeScaled = volume.setScale(2, RoundingMode.DOWN);
        Numbers.toRightAlignedBCD(volumeScaled, result, 0, 5);
        System.out.println(Logging.bytesToHex(result));
    }
}
