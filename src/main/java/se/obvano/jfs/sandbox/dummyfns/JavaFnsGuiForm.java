/*
 * Builds a Swing form that holds a two-column grid of titled button columns with seven status
 * buttons and seven exit-code buttons, an address row on top, and a read-only log that scrolls at
 * the bottom. The buttons and the address field are package-visible and get no listeners here, so
 * the code that uses the form wires their actions and reads the address. addLogLine can be called
 * from any thread because it hands the update to the Swing event thread.
 */
package se.obvano.jfs.sandbox.dummyfns;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The form of {@link DummyFnsGui}: status buttons, exit-code buttons, the FNS address with a
 * reconnect button, and a log pane.
 */
final class JavaFnsGuiForm {
    final JButton setStateStartingButton = new JButton("Starting");
    final JButton setStateConfiguringButton = new JButton("Configuring");
    final JButton setStateRunningButton = new JButton("Running");
    final JButton setStateStoppingButton = new JButton("Stopping");
    final JButton setStateStoppedButton = new JButton("Stopped");
    final JButton setStateUnresponsiveButton = new JButton("Unresponsive");
    final JButton setStateUnknownButton = new JButton("Unknown");
    final JButton exitButton = new JButton("Exit");
    final JButton exitResetButton = new JButton("Reset");
    final JButton exitConfigErrorButton = new JButton("Config error");
    final JButton exitForcedButton = new JButton("Forced reset");
    final JButton exitHardResetButton = new JButton("Hard reset");
    final JButton exitNoResourceButton = new JButton("No resource");
    final JButton exitOutOfMemButton = new JButton("Out of memory");
    final JButton reconnectButton = new JButton("Reconnect");
    /**
     * The text field starts with the loopback address, and 15 is its width in columns, which sets
     * its preferred size.
     */
    final JTextField fnsAddressTextField = new JTextField("127.0.0.1", 15);
    private final JTextPane logPane = new JTextPane();
    private final JPanel mainPanel = new JPanel(new BorderLayout(4, 4));

    JavaFnsGuiForm() {
        final JPanel status = buttonColumn("Status", setStateStartingButton, setStateConfiguringButton, setStateRunningButton,
                setStateStoppingButton, setStateStoppedButton, setStateUnresponsiveButton, setStateUnknownButton);
        final JPanel exit = buttonColumn("Exit code", exitButton, exitResetButton, exitConfigErrorButton, exitForcedButton,
                exitHardResetButton, exitNoResourceButton, exitOutOfMemButton);
        // One row of two equal cells puts the status and exit-code columns side by side with 4 px
        // gaps.
        final JPanel buttons = new JPanel(new GridLayout(1, 2, 4, 4));
        buttons.add(status);
        buttons.add(exit);

        final JPanel address = new JPanel();
        address.add(new JLabel("FNS address"));
        address.add(fnsAddressTextField);
        address.add(reconnectButton);

        // The user cannot type into the log, so addLogLine is the only way its text changes.
        logPane.setEditable(false);
        final JScrollPane log = new JScrollPane(logPane);
        // BorderLayout gives the south part its preferred height of 200 px, and the button grid in
        // the centre gets the rest of the height.
        log.setPreferredSize(new Dimension(420, 200));

        mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        mainPanel.add(address, BorderLayout.NORTH);
        mainPanel.add(buttons, BorderLayout.CENTER);
        mainPanel.add(log, BorderLayout.SOUTH);
    }

    private static JPanel buttonColumn(final String title, final JButton... buttons) {
        // There is one grid row per button, so seven buttons give seven rows of equal height.
        final JPanel column = new JPanel(new GridLayout(buttons.length, 1, 2, 2));
        column.setBorder(BorderFactory.createTitledBorder(title));
        for (final JButton button : buttons) {
            column.add(button);
        }
        return column;
    }

    @NotNull
    Container getMainPanel() {
        return mainPanel;
    }

    /**
     * Appends the line to the log pane, in the style when one is given.
     */
    void addLogLine(@NotNull final String line, @Nullable final SimpleAttributeSet style) {
        // Swing components must be touched on the event thread, and its queue keeps lines in call
        // order.
        SwingUtilities.invokeLater(() -> {
            final StyledDocument doc = logPane.getStyledDocument();
            try {
                doc.insertString(doc.getLength(), line + System.lineSeparator(), style);
            } catch (BadLocationException e) {
                // The lambda runs as a Runnable, which cannot throw a checked exception, so the
                // exception is wrapped.
                throw new IllegalStateException(e);
            }
            // Moving the caret to the end makes the scroll pane follow the newest line.
            logPane.setCaretPosition(doc.getLength());
        });
    }
}
