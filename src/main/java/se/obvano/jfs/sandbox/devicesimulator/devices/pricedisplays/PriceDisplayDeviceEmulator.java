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

    /**
     * A display with the given number of price slots, numbered from 1, that prints each new price.
     */
    public PriceDisplayDeviceEmulator(int slots) {
        view = new PriceDisplayPrintView();
        control = new PriceDisplaySlotControl(slots, view);
    }

    public @NotNull PriceDisplayView getView() {
        return view;
    }

    public @NotNull PriceDisplayControl getControl() {
        return control;
    }
}
