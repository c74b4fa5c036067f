/*
 * Keeps emulated price displays keyed by integer ID and forwards price reads and writes to the
 * control of the display with that ID. An unknown ID throws InvalidArgumentException before any
 * display is touched, and checking the segment is left to the display's control.
 */
package se.obvano.jfs.sandbox.devicesimulator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.sandbox.devicesimulator.devices.pricedisplays.PriceDisplayDeviceEmulator;
import se.obvano.lib.throwable.InvalidArgumentException;

public class PriceDisplays {
    private final Map<Integer, PriceDisplayDeviceEmulator> displays;

    public PriceDisplays() {
        displays = new HashMap<>();
    }

    /**
     * Puts the emulated display under the given ID, replacing any display that had it.
     */
    public void addPriceDisplay(int priceDisplayId, @NotNull PriceDisplayDeviceEmulator display) {
        displays.put(priceDisplayId, display);
    }

    /**
     * The segment number goes unchanged to the control as its slot, so any range check and its
     * exception come from that control.
     */
    public void setPrice(int priceDisplayId, int priceDisplaySegment, @NotNull BigDecimal price) throws InvalidArgumentException {
        PriceDisplayDeviceEmulator display = displays.get(priceDisplayId);
        if (display == null) {
            throw new InvalidArgumentException("Unknown price display ID: " + priceDisplayId);
        }
        display.getControl().setPrice(priceDisplaySegment, price);
    }

    public @NotNull BigDecimal getPrice(int priceDisplayId, int priceDisplaySegment)  throws InvalidArgumentException {
        PriceDisplayDeviceEmulator display = displays.get(priceDisplayId);
        if (display == null) {
            throw new InvalidArgumentException("Unknown price display ID: " + priceDisplayId);
        }
        return display.getControl().getPrice(priceDisplaySegment);
    }

}
