/*
 * Adds reading and writing a price per display slot to the common device control; PriceDisplays
 * passes its segment number here as the slot.
 */
package se.obvano.jfs.sandbox.devicesimulator.devices.pricedisplays;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.sandbox.devicesimulator.devices.DeviceControl;
import se.obvano.lib.throwable.InvalidArgumentException;

public interface PriceDisplayControl extends DeviceControl {
    void setPrice(int slot, @NotNull BigDecimal price) throws InvalidArgumentException;
    @NotNull BigDecimal getPrice(int slot) throws InvalidArgumentException;

}
