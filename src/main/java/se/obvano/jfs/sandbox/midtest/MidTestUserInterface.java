/*
 * Callbacks MidTestEngine uses to show entry counts, first and last ids, and section ranges.
 */
package se.obvano.jfs.sandbox.midtest;

public interface MidTestUserInterface {
    void setNumEntries(long numEntries);
    void setFirstEntry(long firstEntry);
    void setLastEntry(long lastEntry);
    void updateSection(int id, long startId, long currId, long lastId, boolean active);
}
