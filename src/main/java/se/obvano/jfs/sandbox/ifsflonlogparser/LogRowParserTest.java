/*
 * Lets the user pick a log file, starting in the working directory, parses it, and prints each row
 * as a fixed-width header followed by its item texts.
 */
package se.obvano.jfs.sandbox.ifsflonlogparser;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

public final class LogRowParserTest {

    public static void main(String[] args) throws IOException {

        JFileChooser jFileChooser = new JFileChooser(System.getProperty("user.dir"));
        // Cancelling the dialog ends the program without output.
        if(jFileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File file = jFileChooser.getSelectedFile();
            if (file != null) {
                IfsfLonLogParser parser = IfsfLonLogParser.parse(file);
                for (LogRow logRow : parser.getLogRows()) {
                    // The row number is zero-padded to eight digits; source, destination and type
                    // are padded or cut to 8, 12 and 14 characters so the columns line up.
                    String logPrefix = String.format("%08d %s %-8.8s %-12.12s %-14.14s ",
                            logRow.getRowNr(),
                            logRow.getTime(),
                            logRow.getSource(),
                            logRow.getDest(),
                            logRow.getType()
                    );
                    System.out.print(logPrefix);
                    for (LogRowItem logRowItem : logRow.getLogRowItems()) {
                        System.out.print(logRowItem.getText() + " ");
                    }
                    System.out.println();
                }
            }
        }
    }
}
