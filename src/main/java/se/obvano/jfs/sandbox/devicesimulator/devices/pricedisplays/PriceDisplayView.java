/*
 * Receives display updates: a new price for a slot with a quantity, and an error report with code,
 * action, quantity and duration, where only newPrice may throw InvalidArgumentException.
 */
package se.obvano.jfs.sandbox.devicesimulator.devices.pricedisplays;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.sandbox.devicesimulator.devices.DeviceView;
import se.obvano.lib.throwable.InvalidArgumentException;

public interface PriceDisplayView extends DeviceView {
    void newPrice(int slot, int qty, @NotNull BigDecimal newPrice) throws InvalidArgumentException;
    void error(int errorCode, int errorAction, int errorQty, int errorDuration);

}
