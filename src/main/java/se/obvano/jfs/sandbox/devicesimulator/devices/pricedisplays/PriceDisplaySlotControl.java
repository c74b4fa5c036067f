package se.obvano.jfs.sandbox.devicesimulator.devices.pricedisplays;

import java.math.BigDecimal;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * Keeps one price per slot (numbered from 1, zero until set) and passes each new price, and each
 * error, to the display's view. A slot the display doesn't have is rejected. Power and connection
 * commands change nothing on an emulated display.
 */
public class PriceDisplaySlotControl implements PriceDisplayControl {
    private final @NotNull BigDecimal[] prices;
    private final @NotNull PriceDisplayView view;

    public PriceDisplaySlotControl(int slots, @NotNull PriceDisplayView view) {
        prices = new BigDecimal[slots];
        Arrays.fill(prices, BigDecimal.ZERO);
        this.view = view;
    }

    @Override
    public void setPrice(int slot, @NotNull BigDecimal price) throws InvalidArgumentException {
        prices[index(slot)] = price;
        view.newPrice(slot, prices.length, price);
    }

    @Override
    public @NotNull BigDecimal getPrice(int slot) throws InvalidArgumentException {
        return prices[index(slot)];
    }

    @Override
    public void turnOn(int duration) {
    }

    @Override
    public void turnOff(int duration) {
    }

    @Override
    public void connect(int duration) {
    }

    @Override
    public void disconnect(int duration) {
    }

    @Override
    public void setError(int errorCode, int errorAction, int errorQty, int errorDuration) {
        view.error(errorCode, errorAction, errorQty, errorDuration);
    }

    private int index(int slot) throws InvalidArgumentException {
        if (slot < 1 || slot > prices.length) {
            throw new InvalidArgumentException("No price slot " + slot + " on a display with " + prices.length);
        }
        return slot - 1;
    }
}
