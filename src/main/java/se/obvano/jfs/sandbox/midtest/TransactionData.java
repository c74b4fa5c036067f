/*
 * Holds the values of one fuel transaction in final fields that the constructor sets once and
 * getters read back, with no setters. The tank id is the one value not stored: it is computed from
 * the nozzle id on each call.
 */
package se.obvano.jfs.sandbox.midtest;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.PayType;

/**
 * read-only DTO for transaction data
 */
public final class TransactionData {
    /**
     * Authorization token
     */
    private final long authToken;

    /**
     * Pay type information
     */
    @NotNull
    private final PayType payType;

    private final int nozzleId;

    private final int dispenserId;

    private final int fuelPointId;

    @NotNull
    private final BigDecimal price;
    @NotNull
    private final BigDecimal volume;
    @NotNull
    private final BigDecimal amount;
    /**
     * The authorized volume and amount are kept separate from the delivered volume and amount
     * above, so both pairs can be read side by side.
     */
    @NotNull
    private final BigDecimal authVolume;
    @NotNull
    private final BigDecimal authAmount;

    private final int fuelModeId;

    private final int productId;

    @NotNull
    private final String productLabel;

    private final int avgTemperature;

    private final int statusBitMap;

    /**
     * The parameter order differs from the field order. Product id, label and temperature come
     * before price, volume and amount, and the authorized amount comes before the authorized
     * volume. Positional callers must follow this signature, not the field layout, or values of
     * the same type will silently swap.
     */
    public TransactionData(long authToken,
                           @NotNull PayType payType,
                           int nozzleId,
                           int dispenserId,
                           int fuelPointId,
                           int productId,
                           @NotNull String productLabel,
                           int avgTemperature,
                           @NotNull BigDecimal price,
                           @NotNull BigDecimal volume,
                           @NotNull BigDecimal amount,
                           int fuelModeId,
                           int statusBitMap,
                           @NotNull BigDecimal authAmount,
                           @NotNull BigDecimal authVolume) {
        this.authToken = authToken;
        this.payType = payType;
        this.nozzleId = nozzleId;
        this.dispenserId = dispenserId;
        this.fuelPointId = fuelPointId;
        this.productId = productId;
        this.productLabel = productLabel;
        this.avgTemperature = avgTemperature;
        this.price = price;
        this.volume = volume;
        this.amount = amount;
        this.fuelModeId = fuelModeId;
        this.statusBitMap = statusBitMap;
        this.authAmount = authAmount;
        this.authVolume = authVolume;
    }

    public long getAuthToken() {
        return authToken;
    }

    @NotNull
    public PayType getPayType() {
        return payType;
    }

    public int getNozzleId() {
        return nozzleId;
    }

    public int getDispenserId() {
        return dispenserId;
    }

    public int getFuelPointId() {
        return fuelPointId;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    @NotNull
    public BigDecimal getVolume() {
        return volume;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NotNull
    public BigDecimal getAuthVolume() {
        return authVolume;
    }

    @NotNull
    public BigDecimal getAuthAmount() {
        return authAmount;
    }

    public int getAvgTemperature() {
        return avgTemperature;
    }

    /**
     * The tank id is computed, not stored, as the nozzle id offset by 100. For example, nozzle 3
     * gives tank 103 and nozzle 1 gives 101, so any change to nozzle numbering moves tank ids with
     * it.
     */
    public int getTankId() {
        return 100 + nozzleId;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductLabel() {
        return productLabel;
    }

    public int getFuelModeId() {
        return fuelModeId;
    }

    /**
     * Returns the raw int passed to the constructor; no bit in it is interpreted or checked here.
     */
    public int getStatusBitMap() {
        return statusBitMap;
    }
}
