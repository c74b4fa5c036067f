/*
 * Declares a dispenser emulator with no members beyond the base device emulator.
 */
package se.obvano.jfs.sandbox.devicesimulator.devices.dispensers;

import se.obvano.jfs.sandbox.devicesimulator.devices.DeviceEmulator;

public class DispenserDeviceEmulator extends DeviceEmulator {

}
