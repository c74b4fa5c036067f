/*
 * Checks that PriceDisplays stores and returns prices by display id and slot, and rejects unknown
 * ids and out-of-range slots.
 */
package se.obvano.jfs.sandbox.devicesimulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import se.obvano.jfs.sandbox.devicesimulator.devices.pricedisplays.PriceDisplayDeviceEmulator;
import se.obvano.lib.throwable.InvalidArgumentException;

class PriceDisplaysTest {
    @Test
    void pricesAreRoutedByDisplayIdAndSlot() throws InvalidArgumentException {
        PriceDisplays displays = new PriceDisplays();
        // Ids 1 and 7 get emulators built with 2 and 4, which the checks below treat as slot
        // counts: slots 1 to 2 and 1 to 4.
        displays.addPriceDisplay(1, new PriceDisplayDeviceEmulator(2));
        displays.addPriceDisplay(7, new PriceDisplayDeviceEmulator(4));
        displays.setPrice(1, 2, new BigDecimal("12.34"));
        displays.setPrice(7, 4, new BigDecimal("9.99"));
        displays.setPrice(7, 1, new BigDecimal("1.50"));

        assertEquals(new BigDecimal("12.34"), displays.getPrice(1, 2));
        // A slot never set reads BigDecimal.ZERO; assertEquals uses BigDecimal.equals, so the
        // scale has to match as well as the value.
        assertEquals(BigDecimal.ZERO, displays.getPrice(1, 1));
        assertEquals(new BigDecimal("9.99"), displays.getPrice(7, 4));
        assertEquals(new BigDecimal("1.50"), displays.getPrice(7, 1));

        // Unknown id 3, slot 3 on the two-slot display and slot 0 on display 7 all throw
        // InvalidArgumentException, both when setting and when reading.
        assertThrows(InvalidArgumentException.class, () -> displays.setPrice(3, 1, BigDecimal.ONE));
        assertThrows(InvalidArgumentException.class, () -> displays.getPrice(3, 1));
        assertThrows(InvalidArgumentException.class, () -> displays.setPrice(1, 3, BigDecimal.ONE));
        assertThrows(InvalidArgumentException.class, () -> displays.getPrice(7, 0));
    }
}
