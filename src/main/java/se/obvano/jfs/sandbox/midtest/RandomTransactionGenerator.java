/*
 * Produces a counted run of pseudo-random TransactionData within the bounds of a
 * TransactionRandomnessFrame. One Random seeded once yields a long per transaction. That long
 * seeds the transaction's own Random and is also its auth token. getRandomTransaction(authToken,
 * frame) can therefore rebuild identical data later, which MidTestEngine relies on to verify
 * stored transactions.
 */
package se.obvano.jfs.sandbox.midtest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.PayType;

public class RandomTransactionGenerator implements TransactionGenerator {

    @NotNull private final Random sequenceRandomSource;
    @NotNull private final TransactionRandomnessFrame randomnessFrame;
    private int seqNr;
    private int transactionsLeft;

    /**
     * The same seed and frame always give the same sequence of transactions.
     */
    public RandomTransactionGenerator(int numTransactions, long seed, @NotNull TransactionRandomnessFrame randomnessFrame, int startingSeqNr) {
        this.transactionsLeft = numTransactions; 
        this.randomnessFrame = randomnessFrame;
        this.sequenceRandomSource = new Random(seed);

        if(randomnessFrame.isStartSequencePrevious()) {
            this.seqNr = startingSeqNr;
        }else {
            this.seqNr = randomnessFrame.getStartSeq();
        }
    }

    @Override
    public boolean hasMoreTransactions() {
        return transactionsLeft > 0;
    }

    @Override
    @NotNull
    public TransactionData getNextTransaction() {
        // Does not check the remaining count; hasMoreTransactions is the guard callers loop on.
        transactionsLeft--;
        long transactionSeed = sequenceRandomSource.nextLong();
        return getRandomTransaction(transactionSeed, randomnessFrame);
    }

    @NotNull
    public static TransactionData getRandomTransaction(long seed, @NotNull TransactionRandomnessFrame randomnessFrame) {
        // The order of the draws below fixes which random value each field gets. Reordering them
        // or adding a draw changes later fields for the same seed, and stored transactions would
        // then no longer verify.
        Random transactionRandomSource = new Random(seed);
        long authToken = seed;
        int numDispensers = 1 + randomnessFrame.getMaxDispenser() - randomnessFrame.getMinDispenser();
        int dispenserId = transactionRandomSource.nextInt(numDispensers) + randomnessFrame.getMinDispenser();
        int numPumps = 1 + randomnessFrame.getMaxFuelPoint() - randomnessFrame.getMinFuelPoint();
        // Each dispenser gets its own block of fuel point ids. For example, with dispensers from
        // 1, fuel points 1 to 2 and dispenser 3, the result is 2 * 2 + {0 or 1} + 1, so 5 or 6.
        int fuelPointId = numPumps * (dispenserId - randomnessFrame.getMinDispenser()) + transactionRandomSource.nextInt(numPumps) + randomnessFrame.getMinFuelPoint();
        PayType payType = randomnessFrame.getPayTypes()[transactionRandomSource.nextInt(randomnessFrame.getPayTypes().length)];
        int numNozzles = 1 + randomnessFrame.getMaxNozzle() - randomnessFrame.getMinNozzle();
        int nozzleId = transactionRandomSource.nextInt(numNozzles) + randomnessFrame.getMinNozzle();
        int volumeRange = 1 + randomnessFrame.getMaxVolume() - randomnessFrame.getMinVolume();
        // Volume is drawn in thousandths, from the minimum up to range * 1000 - 1 past it. For
        // example, intVolume 12345 becomes 12.345.
        int intVolume =transactionRandomSource.nextInt(volumeRange * 1000) + randomnessFrame.getMinVolume();
        BigDecimal volume = new BigDecimal(intVolume).movePointLeft(3);

        int priceRange = 1 + randomnessFrame.getMaxPrice() - randomnessFrame.getMinPrice();
        int intPrice = transactionRandomSource.nextInt(priceRange * 100) + randomnessFrame.getMinPrice();
        // Price is drawn in hundredths in the same way. For example, intPrice 1999 becomes 19.99.
        BigDecimal price = new BigDecimal(intPrice).movePointLeft(2);
        // For example, 12.345 * 19.99 = 246.77655 rounds to 246.78. HALF_DOWN differs from HALF_UP
        // only at an exact half, such as 1.005 becoming 1.00.
        BigDecimal amount = volume.multiply(price).setScale(2, RoundingMode.HALF_DOWN); //amount must have only 2 decimal digits
        int fuelModeRange = 1 + randomnessFrame.getMaxFuelMode() - randomnessFrame.getMinFuelMode();
        int fuelMode = transactionRandomSource.nextInt(fuelModeRange) + randomnessFrame.getMinFuelMode();
        // Any int value, including negatives, can be drawn as the status mask.
        int statusBitMask = transactionRandomSource.nextInt();
        // The product follows the nozzle. For example, nozzle 2 gives product 1002 and label
        // "p1002".
        int productId = nozzleId + 1000;
        String productLabel = "p" + productId;
        // Gives a value from min + 1 to max, such as 1 to 200 for bounds 0 and 200. Random.nextInt
        // throws if max is not greater than min.
        int avgTemperature = randomnessFrame.getMinTemperature() +  transactionRandomSource.nextInt(randomnessFrame.getMaxTemperature() - randomnessFrame.getMinTemperature()) + 1;

        // The authorized limits are always 10 above the actual amount and volume.
        BigDecimal authAmount = amount.add(BigDecimal.TEN);
        BigDecimal authVolume = volume.add(BigDecimal.TEN);

        return new TransactionData(authToken,
                payType, nozzleId, dispenserId, fuelPointId, productId,
                productLabel, avgTemperature, price, volume, amount, fuelMode, statusBitMask,
                authAmount, authVolume);
    }

}
