/*
 * Reads a tab-separated log file line by line and turns each line that matches rowPattern into a
 * LogRow; lines that do not match are printed to standard output. The seventh tab field is split
 * on spaces into data tokens. For Acknowledged rows whose token 9 is "80", the first character of
 * token 10 chooses a decoder, and parseDbTarget, parseAddress and one addDB method then append
 * LogRowString items to the row in that order. Other rows get a single Multipart or RAW item
 * holding the rejoined tokens. All parsing happens in the constructor, so getLogRows only hands
 * out a copy of the finished list.
 */
package se.obvano.jfs.sandbox.ifsflonlogparser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class IfsfLonLogParser {
    /**
     * Filled once in the constructor, in file order; rows are never removed afterwards.
     */
    final List<LogRow> logRows;

    /**
     * Group 1 is the row number, which may be empty and then fails Long.parseLong. Groups 2 to 7
     * are the next six tab-separated fields, and group 8 takes whatever follows. Group 3 is
     * matched but not read.
     */
    private final static Pattern rowPattern =
            Pattern.compile("^([0-9]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)\\t([^\\t]*)(.*)$");

    /**
     * Timestamps hold month, day and a time with six fraction digits after a comma, but no year,
     * so a fixed default year is filled in for every row.
     */
    private final static DateTimeFormatter PARSE_FORMATTER =
            new DateTimeFormatterBuilder()
                    .appendPattern("MM'-'dd'T'HH':'mm':'ss','SSSSSS")
                    .parseDefaulting(ChronoField.YEAR, 2020)
                    .toFormatter();


    /**
     * Parses the whole file before returning. An unreadable file, or a matched line whose row
     * number or timestamp does not parse, makes this throw, and no parser is returned.
     */
    public static IfsfLonLogParser parse(@NotNull File source) throws IOException {
        return new IfsfLonLogParser(source);
    }

    private IfsfLonLogParser(@NotNull File source) throws IOException {
        logRows = new LinkedList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            while (reader.ready()) {
                String line = reader.readLine();
                // A line with fewer than six tabs does not match and is echoed to standard output
                // below instead of becoming a row.
                Matcher matcher = rowPattern.matcher(line);
                if (matcher.find()) {
                    String rowStr = matcher.group(1);
                    String dateStr = matcher.group(2);
                    String typeStr = matcher.group(4);
                    String srcStr = matcher.group(5);
                    String destStr = matcher.group(6);
                    String dataStr = matcher.group(7);
                    // Splitting is on single spaces, so the indexes below count tokens from the
                    // start of the data field; two adjacent spaces would yield an empty token.
                    String[] dataParts = dataStr.split(" ");
                    LogRow logRow = new LogRow(Long.parseLong(rowStr),
                            LocalDateTime.parse(dateStr, PARSE_FORMATTER),
                            srcStr,
                            destStr,
                            typeStr);
                    // The length check guarantees that tokens 9 and 10 exist before they are
                    // indexed.
                    if (typeStr.equals("Acknowledged") && dataParts.length > 10) {
                        // Token 9 equal to "80" marks a decodable message; the first character of
                        // token 10 picks its kind, two characters per decoder. Shorter rows are
                        // kept whole below.
                        if (dataParts[9].equals("80")) {
                            switch (dataParts[10].substring(0, 1)) {
                                case "0":
                                case "1":
                                    logRow.addLogRowItem(new LogRowString("DB_READ    "));
                                    logRow.addLogRowItem(parseDbTarget(dataParts, 10));
                                    logRow.addLogRowItem(parseAddress(dataParts, 13));
                                    // Token 13 is the address length, and decoding starts right
                                    // after the address bytes: with token 13 equal to "02", the
                                    // address is tokens 14 and 15 and decoding begins at 16. The
                                    // length is parsed as decimal here, which matches parseAddress
                                    // for its supported lengths 01 to 08; a non-numeric length
                                    // throws NumberFormatException.
                                    addDBRead(logRow, dataParts, 14 + Integer.parseInt(dataParts[13]));
                                    break;
                                case "2":
                                case "3":
                                    logRow.addLogRowItem(new LogRowString("ANSWER     "));
                                    logRow.addLogRowItem(parseDbTarget(dataParts, 10));
                                    logRow.addLogRowItem(parseAddress(dataParts, 13));
                                    addDBAnswer(logRow, dataParts, 14 + Integer.parseInt(dataParts[13]));
                                    break;
                                case "4":
                                case "5":
                                    logRow.addLogRowItem(new LogRowString("DB_WRITE   "));
                                    logRow.addLogRowItem(parseDbTarget(dataParts, 10));
                                    logRow.addLogRowItem(parseAddress(dataParts, 13));
                                    addDBWrite(logRow, dataParts, 14 + Integer.parseInt(dataParts[13]));
                                    break;
                                case "6":
                                case "7":
                                    logRow.addLogRowItem(new LogRowString("UNSOL ACKED"));
                                    logRow.addLogRowItem(parseDbTarget(dataParts, 10));
                                    logRow.addLogRowItem(parseAddress(dataParts, 13));
                                    // Unsolicited answers, acknowledged or not, share the answer
                                    // decoder; only the label differs.
                                    addDBAnswer(logRow, dataParts, 14 + Integer.parseInt(dataParts[13]));
                                    break;
                                case "8":
                                case "9":
                                    logRow.addLogRowItem(new LogRowString("UNSOLICITED"));
                                    logRow.addLogRowItem(parseDbTarget(dataParts, 10));
                                    logRow.addLogRowItem(parseAddress(dataParts, 13));
                                    addDBAnswer(logRow, dataParts, 14 + Integer.parseInt(dataParts[13]));
                                    break;
                                case "E":
                                case "F":
                                    logRow.addLogRowItem(new LogRowString("ACKNOWLEDGE"));
                                    logRow.addLogRowItem(parseDbTarget(dataParts, 10));
                                    logRow.addLogRowItem(parseAddress(dataParts, 13));
                                    addDBAcknowledge(logRow, dataParts, 14 + Integer.parseInt(dataParts[13]));
                                    break;
                                default:
                                    // For an unknown kind, only token 10 is kept as text and the
                                    // rest of the data is dropped.
                                    logRow.addLogRowItem(new LogRowString(dataParts[10]));
                                    break;
                            }
                        } else {
                            // Rejoins the tokens with single spaces, which reproduces the data
                            // field when it had no repeated spaces.
                            String value = "";
                            for (String part : dataParts) {
                                value += (value.length() == 0 ? "" : " ") + part;
                            }
                            logRow.addLogRowItem(new LogRowString("Multipart: " + value + " "));
                        }
                    } else {
                        // Rows reaching here with four or fewer tokens keep only their header
                        // fields and get no item.
                        if (dataParts.length > 4) {
                            String value = "";
                            for (String part : dataParts) {
                                value += (value.length() == 0 ? "" : " ") + part;
                            }
                            logRow.addLogRowItem(new LogRowString("RAW: " + value + " "));
                        }
                    }
                    logRows.add(logRow);
                } else {
                    // Unmatched lines are printed and not kept, so they never appear in
                    // getLogRows.
                    System.out.println(line);
                }

            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Every token from startOffset to the end is taken as one requested id, and each becomes its
     * own ID(..) item; an empty tail adds nothing.
     */
    private void addDBRead(@NotNull LogRow logRow, @NotNull String[] data, int startOffset) {
        for (int i = startOffset; i < data.length; i++) {
            logRow.addLogRowItem(new LogRowString("ID(" + data[i] + ") "));
        }
    }

    /**
     * Entries are id, length, then that many value tokens; lastValueIndex is the index of the last
     * value token. With i at 16 and data[17] = "02", tokens 18 and 19 form the value. The length
     * is a hex byte like every data token ("10" is 16 values), and 0 gives "[]". A length running
     * past the end of the line throws ArrayIndexOutOfBoundsException.
     */
    private void addDBWrite(@NotNull LogRow logRow, @NotNull String[] data, int startOffset) {
        int i = startOffset;
        while (i < data.length) {
            String id = data[i++];
            int lastValueIndex = i + Integer.parseInt(data[i++], 16);
            String value = "";
            while (i <= lastValueIndex) {
                value += (value.length() == 0 ? "" : " ") + data[i++];
            }
            logRow.addLogRowItem(new LogRowString("ID(" + id + ")==[" + value + "] "));
        }
    }

    /**
     * Uses the same id, hex length, value layout as addDBWrite and produces the same ID(..)==[..]
     * items; it serves answers and both unsolicited kinds.
     */
    private void addDBAnswer(@NotNull LogRow logRow, @NotNull String[] data, int startOffset) {
        int i = startOffset;
        while (i < data.length) {
            String id = data[i++];
            int lastValueIndex = i + Integer.parseInt(data[i++], 16);
            String value = "";
            while (i <= lastValueIndex) {
                value += (value.length() == 0 ? "" : " ") + data[i++];
            }
            logRow.addLogRowItem(new LogRowString("ID(" + id + ")==[" + value + "] "));
        }
    }

    /**
     * The first payload token is a status: "00" gives ACK, and anything else gives NAK followed by
     * that token, for example NAK05. Only status "05" is followed by id and reason pairs; with any
     * other status the remaining tokens are ignored. A missing status token throws
     * ArrayIndexOutOfBoundsException.
     */
    private void addDBAcknowledge(@NotNull LogRow logRow, @NotNull String[] data, int startOffset) {
        if (data[startOffset].equals("00")) {
            logRow.addLogRowItem(new LogRowString("ACK "));
        } else {
            logRow.addLogRowItem(new LogRowString("NAK" + data[startOffset] + " "));
        }
        if (data[startOffset].equals("05")) {
            int i = startOffset + 1;
            while (i < data.length) {
                String id = data[i++];
                String why = "?";
                // A reason code outside 00 to 06 keeps "?". An id with no reason token after it
                // throws ArrayIndexOutOfBoundsException.
                switch (data[i++]) {
                    case "00":
                        why = "ACK";
                        break;
                    case "01":
                        why = "INVALID DATA";
                        break;
                    case "02":
                        why = "READ ONLY";
                        break;
                    case "03":
                        why = "WRONG STATE";
                        break;
                    case "04":
                        why = "UNKNOWN DATA";
                        break;
                    case "05":
                        why = "UNKNOWN CMD";
                        break;
                    case "06":
                        why = "NAK";
                        break;
                }
                logRow.addLogRowItem(new LogRowString("ID(" + id + ")==[" + why + "] "));
            }
        }
    }

    /**
     * The token at startOffset is the address length, and the address bytes follow it. With length
     * "03" and the next tokens a, b, c, entry at case 03 builds c, then b c, then a b c, giving
     * ADDR:(a b c). Lengths other than 01 to 08, including "00", yield the unsupported message
     * text instead of throwing.
     */
    private LogRowItem parseAddress(@NotNull String[] data, int startOffset) {
        String address = "";
        // Cases fall through on purpose: each one prepends the next lower address byte.
        switch (data[startOffset]) {
            case "08":
                address = data[startOffset + 8];
            case "07":
                address = data[startOffset + 7] + (address.length() > 0 ? " " : "") + address;
            case "06":
                address = data[startOffset + 6] + (address.length() > 0 ? " " : "") + address;
            case "05":
                address = data[startOffset + 5] + (address.length() > 0 ? " " : "") + address;
            case "04":
                address = data[startOffset + 4] + (address.length() > 0 ? " " : "") + address;
            case "03":
                address = data[startOffset + 3] + (address.length() > 0 ? " " : "") + address;
            case "02":
                address = data[startOffset + 2] + (address.length() > 0 ? " " : "") + address;
            case "01":
                address = data[startOffset + 1] + (address.length() > 0 ? " " : "") + address;
                break;
            default:
                address = "Unsupported address length!";
                break;
        }
        return new LogRowString("ADDR:(" + address + ") ");
    }

    /**
     * The target name comes only from token 8. The values 00, 01 and 02 have fixed names, and any
     * other token t becomes t_DB, so "03" gives "03_DB".
     */
    @NotNull
    private LogRowItem parseDbTarget(@NotNull String[] dataParts, int startOffset) {
        if (dataParts[8].equals("00")) {
            return new LogRowString("APP_DB");
        } else if (dataParts[8].equals("01")) {
            return new LogRowString("H-BEAT");
        } else if (dataParts[8].equals("02")) {
            return new LogRowString("NET_DB");
        }
        return new LogRowString(dataParts[8] + "_DB");
    }

    /**
     * Returns a new list on each call, so callers can reorder or drop rows without touching the
     * parser; the LogRow objects themselves are shared.
     */
    @NotNull
    public List<LogRow> getLogRows() {
        return new LinkedList<>(logRows);
    }
}
