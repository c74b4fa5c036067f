/*
 * Declares an empty simulator engine class with no fields or methods.
 */
package se.obvano.jfs.sandbox.devicesimulator;

public class SimulatorEngine{
}
