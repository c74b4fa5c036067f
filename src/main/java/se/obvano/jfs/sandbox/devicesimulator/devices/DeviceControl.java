/*
 * Declares the operations every emulated device control accepts: power on and off and connect and
 * disconnect, each taking a duration, plus injecting an error, all of which may throw
 * InvalidArgumentException.
 */
package se.obvano.jfs.sandbox.devicesimulator.devices;

import se.obvano.lib.throwable.InvalidArgumentException;

public interface DeviceControl {
    void turnOn(int duration) throws InvalidArgumentException;

    void turnOff(int duration) throws InvalidArgumentException;

    void connect(int duration) throws InvalidArgumentException;

    void disconnect(int duration) throws InvalidArgumentException;

    void setError(int errorCode, int errorAction, int errorQty, int errorDuration) throws InvalidArgumentException;
}
