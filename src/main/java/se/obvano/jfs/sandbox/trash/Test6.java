/*
 * Steps apple or banana by one, with pineapple fixed, until the sum of the three ratios
 * apple/(banana+pineapple), banana/(apple+pineapple) and pineapple/(apple+banana) equals 4 to 999
 * decimal places. When the sum is below 4 apple grows, otherwise banana grows. The loop logs
 * progress every 100,000 passes.
 */
package se.obvano.jfs.sandbox.trash;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Test6 {

    public static void main(final String[] args) {
        final BigDecimal FOUR = new BigDecimal("4");
        final int SCALE = 1000;
        // Scale 1000 is needed because divide(divisor, RoundingMode) keeps the dividend's scale.
        // At scale 0 every ratio would be a whole number; for example, 7/2 would give 3 under
        // HALF_DOWN.
        BigDecimal apple = new BigDecimal("154476802108746166441951315019919837485664325669565431700026634898253202035277999").setScale(SCALE);
        BigDecimal banana = new BigDecimal("36875131794129999827197811565225474825492979968971970996283137471637224634055579").setScale(SCALE);
        BigDecimal pineapple = new BigDecimal("4373612677928697257861252602371390152816537558161613618621437993378423467772036").setScale(SCALE);

        BigDecimal g1 = apple.divide(banana.add(pineapple), RoundingMode.HALF_DOWN);
        BigDecimal g2 = banana.divide(apple.add(pineapple), RoundingMode.HALF_DOWN);
        BigDecimal g3 = pineapple.divide(apple.add(banana), RoundingMode.HALF_DOWN);

        BigDecimal sum = g1.add(g2).add(g3);

        long count = 0;
        // compareTo ignores scale, so a sum that rounds to 4 at 999 places compares equal to FOUR,
        // which has scale 0; equals would not treat them as equal.
        while (sum.setScale(999, RoundingMode.HALF_DOWN).compareTo(FOUR) != 0) {
            count++;
            if (count % 100_000 == 0) {
                System.out.println("Loop " + count + ": summa=" + sum.toPlainString());
            }
            if (sum.compareTo(FOUR) < 0) {
                apple = apple.add(BigDecimal.ONE);
            } else {
                banana = banana.add(BigDecimal.ONE);
            }
            g1 = apple.divide(banana.add(pineapple), RoundingMode.HALF_DOWN);
            g2 = banana.divide(apple.add(pineapple), RoundingMode.HALF_DOWN);
            g3 = pineapple.divide(apple.add(banana), RoundingMode.HALF_DOWN);
            sum = g1.add(g2).add(g3);
        }
        // setScale(0) needs no rounding mode because the values only change by whole units, so
        // their fraction stays zero.
        System.out.println("apple=" + apple.setScale(0).toPlainString() + ", banana=" + banana.setScale(0).toPlainString() + ", pineapple=" + pineapple.setScale(0).toPlainString());
        System.out.println("g1=" + g1.toPlainString() + ", g2=" + g2.toPlainString() + ",g3=" + g3.toPlainString());
        System.out.println("sum=" + sum.toPlainString());
    }

}
