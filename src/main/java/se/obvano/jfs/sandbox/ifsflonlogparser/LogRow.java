/*
 * Holds one matched log line: its row number, timestamp, source, destination and type taken from
 * the tab fields. It also keeps an ordered list of decoded items, which the parser appends after
 * construction.
 */
package se.obvano.jfs.sandbox.ifsflonlogparser;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class LogRow {
    private final LocalDateTime timestamp;
    private final long rowNr;
    @NotNull
    private final String source;
    @NotNull
    private final String dest;
    @NotNull
    private final String type;

    /**
     * Items keep the order in which addLogRowItem was called, which is also the order in which
     * they are printed.
     */
    private final List<LogRowItem> logRowItems;

    protected LogRow(long rowNr, LocalDateTime timestamp, @NotNull String source, @NotNull String dest, @NotNull String type) {
        logRowItems = new LinkedList<>();
        this.rowNr = rowNr;
        this.timestamp = timestamp;
        this.source = source;
        this.dest = dest;
        this.type = type;
    }

    public void addLogRowItem(@NotNull LogRowItem item) {
        logRowItems.add(item);
    }

    public LocalDateTime getTime() {
        return timestamp;
    }

    @NotNull
    public List<LogRowItem> getLogRowItems() {
        // Returns a copy, so only addLogRowItem can change the stored items.
        return new LinkedList<>(logRowItems);
    }

    @NotNull
    public String getType() {
        return type;
    }

    public long getRowNr() {
        return rowNr;
    }

    @NotNull
    public String getSource() {
        return source;
    }

    @NotNull
    public String getDest() {
        return dest;
    }
}
