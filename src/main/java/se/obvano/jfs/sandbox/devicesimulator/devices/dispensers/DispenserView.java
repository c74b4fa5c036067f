/*
 * Declares an empty view interface for dispensers that extends the device view.
 */
package se.obvano.jfs.sandbox.devicesimulator.devices.dispensers;

import se.obvano.jfs.sandbox.devicesimulator.devices.DeviceView;

public interface DispenserView extends DeviceView {
}
