/*
 * Declares an empty final class with no members or behaviour.
 */
package se.obvano.jfs.sandbox.lon.can;

public final class FuelNetCanParser {
}
