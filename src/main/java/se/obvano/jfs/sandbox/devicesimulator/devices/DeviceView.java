/*
 * Declares an empty interface that device view interfaces extend.
 */
package se.obvano.jfs.sandbox.devicesimulator.devices;

public interface DeviceView {
}
