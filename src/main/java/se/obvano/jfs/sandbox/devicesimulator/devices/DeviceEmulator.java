/*
 * Declares an empty base class that device emulators extend.
 */
package se.obvano.jfs.sandbox.devicesimulator.devices;

public class DeviceEmulator {
}
