/*
 * Holds a timestamp, a source number and a data byte array, keeping the given array reference.
 */
package se.obvano.jfs.sandbox.lon.lonana;

public final class LonEntry {

  private final long timestamp;
  private final int source;
  private final byte[] data;

  public LonEntry(final long timestamp, final int source, final byte[] data) {
    this.timestamp = timestamp;
    this.source = source;
    this.data = data;
  }
}
