package se.obvano.jfs.sandbox.devicesimulator.devices.pricedisplays;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.sandbox.devicesimulator.devices.DeviceEmulator;

/**
 * Pairs one price display's view with its control. PriceDisplays reaches the control through
 * getControl.
 */
public class PriceDisplayDeviceEmulator extends DeviceEmulator  {
    private @NotNull PriceDisplayView view;
    private @NotNull PriceDisplayControl control;

    public PriceDisplayDeviceEmulator() { throw new IllegalArgumentException("Not implemented yet!"); }

    public @NotNull PriceDisplayView getView() {
        return view;
    }

    public @NotNull PriceDisplayControl getControl() {
        return control;
    }
}
