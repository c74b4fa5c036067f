/*
 * Holds the limits used for generating transaction numbers: a low and high bound for each numeric
 * field, the allowed pay types, and a sequence-start setting. The constructor sets every value
 * once and getters expose them. getStandardFrame builds one preset instance from literal values.
 * Nothing here checks that a minimum is at most its maximum, so callers must keep each pair
 * ordered themselves.
 */
package se.obvano.jfs.sandbox.midtest;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.PayType;

/**
 * <p>Limits for transaction data numerics.</p>
 */
public final class TransactionRandomnessFrame {
    /**
     * Both sequence settings are only stored and returned here. The standard frame uses false and
     * 1.
     */
    private final boolean startSequencePrevious;
    private final int startSeq;

    /**
     * The array reference passed in is stored and later returned as is, so every holder of this
     * frame sees the same array elements.
     */
    @NotNull
    private final PayType[] payTypes;
    private final int minNozzle;
    private final int maxNozzle;
    private final int minDispenser;
    private final int maxDispenser;
    private final int minFuelPoint;
    private final int maxFuelPoint;
    private final int minPrice;
    private final int maxPrice;
    /**
     * The maximum volume is declared before the minimum, but the constructor takes the minimum
     * first. Assignment is by name, so the declaration order has no effect.
     */
    private final int maxVolume;
    private final int minVolume;
    private final int minFuelMode;
    private final int maxFuelMode;
    private final int minTemperature;
    private final int maxTemperature;

    /**
     * Each limit pair is taken as minimum then maximum, in the order nozzle, dispenser, fuel
     * point, price, volume, fuel mode, temperature. A swapped pair is stored unchanged.
     */
    public TransactionRandomnessFrame(boolean startSequencePrevious,
                                      int startSeq,
                                      @NotNull PayType[] payTypes,
                                      int minNozzle,
                                      int maxNozzle,
                                      int minDispenser,
                                      int maxDispenser,
                                      int minFuelPoint,
                                      int maxFuelPoint,
                                      int minPrice,
                                      int maxPrice,
                                      int minVolume,
                                      int maxVolume,
                                      int minFuelMode,
                                      int maxFuelMode,
                                      int minTemperature,
                                      int maxTemperature) {
        this.startSequencePrevious = startSequencePrevious;
        this.startSeq = startSeq;
        this.payTypes = payTypes;
        this.minNozzle = minNozzle;
        this.maxNozzle = maxNozzle;
        this.minDispenser = minDispenser;
        this.maxDispenser = maxDispenser;
        this.minFuelPoint = minFuelPoint;
        this.maxFuelPoint = maxFuelPoint;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.maxVolume = maxVolume;
        this.minVolume = minVolume;
        this.minFuelMode = minFuelMode;
        this.maxFuelMode = maxFuelMode;
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }

    /**
     * The randomness frame with nice default values
     * @return an utility frame object, ready to use
     */
    public static TransactionRandomnessFrame getStandardFrame() {
        // The positional arguments map as follows: previous-sequence start false, start sequence
        // 1, and pay types DESK, CARD and RECIRCULATE. The limits are nozzle 1 to 4, dispenser 1
        // to 48, fuel point 1 to 2, price 1 to 30, volume 0 to 1000, fuel mode 1 to 8, and
        // temperature -10 to 40. The line breaks do not follow these pairs, so read by position.
        // Nozzles 1 to 4 correspond to tank ids 101 to 104 through TransactionData.getTankId.
        return new TransactionRandomnessFrame(
                false, 1, new PayType[]{PayType.DESK, PayType.CARD, PayType.RECIRCULATE},
                1, 4, 1, 48, 1,
                2, 1, 30, 0, 1000, 1, 8,
                -10, 40);
    }

    public int getStartSeq() {
        return startSeq;
    }

    @NotNull
    public PayType[] getPayTypes() {
        return payTypes;
    }

    public int getMinNozzle() {
        return minNozzle;
    }

    public int getMaxNozzle() {
        return maxNozzle;
    }

    public int getMinDispenser() {
        return minDispenser;
    }

    public int getMaxDispenser() {
        return maxDispenser;
    }

    public int getMinFuelPoint() {
        return minFuelPoint;
    }

    public int getMaxFuelPoint() {
        return maxFuelPoint;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getMinVolume() {
        return minVolume;
    }

    public int getMinFuelMode() {
        return minFuelMode;
    }

    public int getMaxFuelMode() {
        return maxFuelMode;
    }

    public boolean isStartSequencePrevious() {
        return startSequencePrevious;
    }

    public int getMinTemperature() {
        return minTemperature;
    }

    public int getMaxTemperature() {
        return maxTemperature;
    }
}
