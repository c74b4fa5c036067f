package se.obvano.jfs.sandbox.devicesimulator.devices.pricedisplays;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a price display by printing each new price and error on standard output.
 */
public class PriceDisplayPrintView implements PriceDisplayView {
    @Override
    public void newPrice(int slot, int qty, @NotNull BigDecimal newPrice) {
        System.out.println("Price display slot " + slot + " of " + qty + ": " + newPrice.toPlainString());
    }

    @Override
    public void error(int errorCode, int errorAction, int errorQty, int errorDuration) {
        System.out.println("Price display error " + errorCode + ", action " + errorAction + ", qty " + errorQty + ", duration " + errorDuration);
    }
}
