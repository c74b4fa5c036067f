/*
 * Adds per-slot product assignment and per-slot pricing for dispensers to the common device
 * control, and both may throw InvalidArgumentException.
 */
package se.obvano.jfs.sandbox.devicesimulator.devices.dispensers;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.sandbox.devicesimulator.devices.DeviceControl;
import se.obvano.lib.throwable.InvalidArgumentException;

public interface DispenserControl extends DeviceControl {
    void setProduct(int slot, int productId) throws InvalidArgumentException;
    void setProductPrice(int slot, @NotNull BigDecimal price) throws InvalidArgumentException;
}
