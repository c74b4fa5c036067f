/*
 * Builds and drives a single-window Swing test panel for a fuel point. The panel shows volume,
 * amount and price readouts, operating-mode and state labels, eight nozzle indicators, a column of
 * operation buttons, and three initially hidden log panes for operation events, communication and
 * raw communication. The constructor first calls setupUi to create every component and bind it to
 * its field, then installs icons, text colors and the close handler. display must be called
 * afterwards to put mainPanel in an undecorated frame and record the packed size that the log
 * toggle enlarges. Other code pushes updates through the setters and log writers, and most of them
 * hand their Swing work to the event dispatch thread with invokeLater.
 */
package se.obvano.jfs.sandbox.fuelpointadaptertest;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.Transaction;
import se.obvano.jfs.fns.communication.MessageSource;
import se.obvano.jfs.fuelnet.fuelpoint.FuelPointState;
import se.obvano.jfs.fuelnet.fuelpoint.NozzleMask;
import se.obvano.lib.configstores.ConfigStoreException;
import se.obvano.lib.gui.FrameDragHandler;
import se.obvano.lib.gui.IconName;
import se.obvano.lib.gui.IconSize;
import se.obvano.lib.gui.Icons;
import se.obvano.lib.system.ExitCode;

/**
 * Presents a test GUI for testing most operations of a Fuel Point Adapter.
 *
 */
public final class FPAdapterTestGUIForm
{
  /**
   * Every component field stays null until setupUi assigns it, so nothing may read these fields
   * before the constructor's first statement has run.
   */
  private JButton          authorizeButton;
  private JButton          setPricesButton;
  private JButton          abortFuelingButton;
  private JButton          requestTotalsButton;
  private JButton          openFuelPointButton;
  private JPanel           mainPanel;
  private JLabel           configLabel;
  private JLabel           closeLabel;
  private JPanel           headerPanel;
  private JLabel           obvanoLabel;
  private JPanel           footerPanel;
  private JButton          setFuelModeButton;
  /**
   * Indicator labels for nozzles 1 to 8, placed left to right in the nozzle grid by setupUi.
   * setNozzleLifted picks one by number and recolors its background, which only shows because
   * setupUi makes each label opaque.
   */
  private JLabel           nozzle1;
  private JLabel           nozzle2;
  private JLabel           nozzle3;
  private JLabel           nozzle4;
  private JLabel           nozzle5;
  private JLabel           nozzle6;
  private JLabel           nozzle7;
  private JLabel           nozzle8;
  /**
   * Shows the text passed to setOperatingMode, starting as "OFFLINE", while stateLabel shows the
   * last FuelPointState given to setMainState, starting as "IDLE".
   */
  private JLabel           operatingModeLabel;
  private JLabel           stateLabel;
  private JPanel           pricePanel;
  private JPanel           volumePanel;
  private JPanel           amountPanel;
  /**
   * The three readouts that updateSpotCheck overwrites, each starting with the placeholder
   * "000000" set in setupUi.
   */
  private JLabel           volumeLabel;
  private JLabel           priceLabel;
  private JLabel           amountLabel;
  private JLabel           adapterNameLabel;
  private JButton          lightsButton;
  private JPanel           adapterTestPanel;
  private JPanel           midPanel;
  private JPanel           buttonPanel;
  private JPanel           spacerPanel;
  private JPanel           statusPanel;
  private JPanel           displayPanel;
  private JPanel           logPanel;
  private JPanel           eventLogPanel;
  /**
   * Each log has a scroll pane, a text pane inside a no-wrap panel, and its own button row. The
   * write methods append to the text pane and then scroll the matching pane to the bottom.
   */
  private JScrollPane      eventLogScrollPane;
  private JTextPane        eventLogTextPane;
  private JPanel           eventLogButtonPanel;
  private JButton          clearEventLogButton;
  private JButton          eventLogSaveButton;
  private JPanel           comLogPanel;
  private JScrollPane      comLogScrollPane;
  private JTextPane        comLogTextPane;
  private JPanel           comLogButtonPanel;
  private JButton          clearComLogButton;
  private JButton          comLogSaveButton;
  /**
   * Header icon whose click handler, installed in display, shows or hides logPanel and
   * comDumpMainPanel together and resizes the window.
   */
  private JLabel           toggleLogLabel;
  private JPanel           leftButtonPanel;
  private JPanel           rightButtonPanel;
  private JPanel           headerTextPanel;
  private JPanel           comDumpMainPanel;
  private JPanel           comDumpPanel;
  private JScrollPane      comDumpScrollPane;
  private JTextPane        comDumpTextPane;
  private JPanel           comDumpButtonPanel;
  private JButton          comDumpSaveButton;
  private JButton          comDumpClearButton;
  private JPanel           comLogNoWrapPanel;
  private JPanel           eventLogNoWrapPanel;
  private JPanel           comDumpNoWrapPanel;
  private JButton          suspendButton;

  /**
   * Width and height of mainPanel measured right after the first pack in display. Both stay 0
   * until display runs, and the log toggle adds LOG_WIDTH to the width when it shows the logs.
   */
  private int              minimizedWidth;
  private int              height;

  /**
   * Extra width in pixels that mainPanel gets while the logs are visible. For example, a 176-pixel
   * base width becomes 176 + 1000 = 1176.
   */
  private static final int LOG_WIDTH         = 1000;

  /**
   * Background colors, given as RGB components, for a lifted nozzle and a resting one.
   * setNozzleLifted uses one of the two on every call, replacing the initial background set in
   * setupUi.
   */
  private static final Color SELECTED_NOZZLE   = new Color(171, 87, 28);
  private static final Color UNSELECTED_NOZZLE = new Color(0, 66, 78);

  /**
   * Final instance fields that the constructor copies from the button texts after setupUi has run,
   * so they hold "Open Fuel Point", "Suspend Fueling" and "Lights On". The static constants next
   * to them hold the alternate labels.
   */
  private final String OPEN_TEXT;
  private static final String CLOSE_TEXT = "Close Fuel Point";
  private final String SUSPEND_TEXT;
  private static final String RESUME_TEXT = "Resume Fueling";
  private final String LIGHT_ON_TEXT;
  private static final String LIGHT_OFF_TEXT = "lightButton Off";


  /**
   * SimpleDateFormat keeps mutable state while formatting and is not thread-safe, so every use
   * synchronizes on the formatter object itself. The pattern gives a 24-hour time with
   * milliseconds in the default time zone, e.g. 14:05:09.007.
   */
  @NotNull
  private static final SimpleDateFormat comLogFormatter   = new SimpleDateFormat(
    "HH:mm:ss.SSS");

  /**
   * A separate instance with its own lock, so event log writes never wait on communication log
   * writes. It formats the current time rather than a supplied timestamp.
   */
  @NotNull
  private static final SimpleDateFormat eventLogFormatter = new SimpleDateFormat(
    "HH:mm:ss.SSS");

  /**
   * Character style sets shared by all instances because they are static. The constructor gives
   * each a foreground color, so text written with them before any instance exists carries no
   * color. TIMESTAMP is used for the time prefix, and the other two pick the message color in the
   * communication logs.
   */
  private static final SimpleAttributeSet TIMESTAMP        = new SimpleAttributeSet();
  private static final SimpleAttributeSet CONTROLLER         = new SimpleAttributeSet();
  private static final SimpleAttributeSet DISPENSER           = new SimpleAttributeSet();

  /**
   * Defaults set by the constructor: a nozzle mask of all eight nozzles, fuel mode 1, a maximum
   * volume of 50 and a maximum amount of 600.
   */
  @NotNull
  private NozzleMask lastUsedNozzleMask;
  private int        lastUsedFuelMode;
  private int        lastUsedMaxVolume;
  private int        lastUsedMaxAmount;

  /**
   * Constructs a FPAdapterTestGUIForm.
   */
  public FPAdapterTestGUIForm() throws ConfigStoreException, IOException
  {
    // This call must come first, because it creates every component and assigns every field. The
    // lines below read button texts and set icons on those components and would fail on null
    // fields otherwise.
    setupUi();

    // Builds the mask from nozzle numbers 1 through 8, so the default covers every indicator shown
    // in the nozzle grid.
    lastUsedNozzleMask = new NozzleMask(new Integer[] {1, 2, 3, 4, 5, 6, 7, 8});
    lastUsedFuelMode = 1;
    lastUsedMaxVolume = 50;
    lastUsedMaxAmount = 600;

    // Foregrounds as RGB components: device messages (255, 0, 0), controller messages (0, 150, 0)
    // and timestamps (0, 0, 0). These values are reassigned on each construction because the sets
    // are static.
    StyleConstants.setForeground(DISPENSER, new Color(255, 0, 0));
    StyleConstants.setForeground(CONTROLLER, new Color(0, 150, 0));
    StyleConstants.setForeground(TIMESTAMP, new Color(0, 0, 0));

    // Reads the labels that setupUi just gave the buttons, so the stored texts always match what
    // the buttons showed at startup.
    OPEN_TEXT = openFuelPointButton.getText();
    SUSPEND_TEXT = suspendButton.getText();
    LIGHT_ON_TEXT = lightsButton.getText();

    // Graphics
    closeLabel.setIcon(Icons.getIcon(IconName.RED_CLOSE_CROSS,
                                     IconSize.HEIGHT_16));
    // Each header label gets an icon 16 pixels high, matching the fixed 16x16 cell that setupUi
    // gives these labels.
    configLabel.setIcon(Icons.getIcon(IconName.CONFIG_GEAR,
                                      IconSize.HEIGHT_16));
    obvanoLabel.setIcon(Icons.getIcon(IconName.OBVANO_LOGO,
                                     IconSize.HEIGHT_16));
    toggleLogLabel.setIcon(Icons.getIcon(IconName.TEXT,
                                     IconSize.HEIGHT_16));

    // A click on the close icon ends the whole JVM with the normal exit code. The undecorated
    // frame has no window close button of its own, so this label is the visible way to quit.
    closeLabel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        System.exit(ExitCode.NORMAL_EXIT.getCode());
      }
    });
  }


  /**
   * Colors one nozzle indicator by number. For example, (3, true) paints label 3 with
   * SELECTED_NOZZLE and (3, false) with UNSELECTED_NOZZLE. Any number outside 1 to 8 reaches the
   * empty default branch and changes nothing. The parameters are final so the Runnable can capture
   * them.
   */
  void setNozzleLifted(final int nozzleNr,
                            final boolean isLifted)
  {
    // The update is posted to the event dispatch thread, so callers on communication or worker
    // threads can report nozzle changes directly. Posted updates run in the order they were
    // posted.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        switch (nozzleNr) {
          case 1:
            nozzle1.setBackground(isLifted ? SELECTED_NOZZLE : UNSELECTED_NOZZLE);
            break;
          case 2:
            nozzle2.setBackground(isLifted ? SELECTED_NOZZLE : UNSELECTED_NOZZLE);
            break;
          case 3:
            nozzle3.setBackground(isLifted ? SELECTED_NOZZLE : UNSELECTED_NOZZLE);
            break;
          case 4:
            nozzle4.setBackground(isLifted ? SELECTED_NOZZLE : UNSELECTED_NOZZLE);
            break;
          case 5:
            nozzle5.setBackground(isLifted ? SELECTED_NOZZLE : UNSELECTED_NOZZLE);
            break;
          case 6:
            nozzle6.setBackground(isLifted ? SELECTED_NOZZLE : UNSELECTED_NOZZLE);
            break;
          case 7:
            nozzle7.setBackground(isLifted ? SELECTED_NOZZLE : UNSELECTED_NOZZLE);
            break;
          case 8:
            nozzle8.setBackground(isLifted ? SELECTED_NOZZLE : UNSELECTED_NOZZLE);
            break;
          default:
        }
      }
    });
  }


  /**
   * Posts the update to the event dispatch thread. state.toString() is evaluated when the Runnable
   * runs, not when this method is called.
   */
  void setMainState(@NotNull final FuelPointState state)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        stateLabel.setText(state.toString());
      }
    });
  }


  /**
   * Replaces the operating-mode text, which starts as "OFFLINE", on the event dispatch thread, so
   * any thread may call it.
   */
  void setOperatingMode(@NotNull final String mode)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        operatingModeLabel.setText(mode);
      }
    });
  }


  /**
   * Shows the transaction's toString() in the modal dialog of showMessage, so the call returns
   * only after the user closes the dialog.
   */
  void displayTransaction(@NotNull Transaction transaction) {
    showMessage(transaction.toString());
  }


  /**
   * Writes the three readouts using toPlainString, which never uses exponent notation. For
   * example, a value created from "1E+3" shows as "1000" rather than "1E+3". Unlike the other
   * setters, it sets the labels directly without invokeLater.
   */
  void updateSpotCheck(@NotNull BigDecimal price,
                            @NotNull BigDecimal volume,
                            @NotNull BigDecimal amount)
  {
    priceLabel.setText(price.toPlainString());
    volumeLabel.setText(volume.toPlainString());
    amountLabel.setText(amount.toPlainString());
  }


  /**
   * Prints a message box with an OK button.
   *
   * @param message Message to show.
   * @throws HeadlessException On headless environment.
   */
  public void showMessage(@NotNull final String message)
  {
    // showMessageDialog is modal: it blocks the calling thread until the user presses OK and
    // places the dialog relative to mainPanel.
    JOptionPane.showMessageDialog(mainPanel, message);
  }


  /**
   * Writes an event log entry in the given color.
   *
   * @param text   Text to write to log.
   * @param color  Color to write text in.
   */
  public void writeLogEntry(@NotNull final String text,
                               @NotNull final SimpleAttributeSet color)
  {
    // The time is taken on the calling thread before posting, so the prefix records when the entry
    // was logged, not when the event dispatch thread got to insert it.
    final String time;
    synchronized (eventLogFormatter) {
      time = eventLogFormatter.format(new Date());
    }

    // All document changes and scrolling run on the event dispatch thread, so this method may be
    // called from any thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        final StyledDocument doc = eventLogTextPane.getStyledDocument();
        try {
          // Both inserts append at the current document length. The first adds the timestamp and a
          // space in TIMESTAMP style, and the second adds the text plus the platform line
          // separator in the caller's style, e.g. "14:05:09.007 Fuel point opened". If an insert
          // throws, the exception is swallowed and the method still scrolls.
          doc.insertString(doc.getLength(), time + " ", TIMESTAMP);
          doc.insertString(doc.getLength(), text + System.lineSeparator(), color);
        }
        catch (BadLocationException ignored) {
        }

        // Validates the scroll pane so its layout includes the grown text, then moves the vertical
        // bar to its maximum so the newest line is in view.
        eventLogScrollPane.validate();
        final JScrollBar vertical = eventLogScrollPane.getVerticalScrollBar();
        vertical.setValue(vertical.getMaximum());
      }
    });
  }


  /**
   * Writes a com log entry with color depending on message source.
   *
   * @param text          Text to write to log.
   * @param messageSource Message source.
   * @param timestamp     Timestamp of message.
   */
  public void writeComLogEntry(@NotNull final String text,
                               @NotNull final MessageSource messageSource,
                               long timestamp)
  {
    // The timestamp is read as milliseconds since the epoch, as java.util.Date expects, so an
    // entry shows when the message occurred rather than when it was written. It is formatted in
    // the default time zone.
    final String time;
    synchronized (comLogFormatter) {
      time = comLogFormatter.format(new Date(timestamp));
    }

    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        final StyledDocument doc = comLogTextPane.getStyledDocument();
        try {
          doc.insertString(doc.getLength(), time + " ", TIMESTAMP);
          // FROM_DEVICE messages use the DISPENSER style and every other source uses CONTROLLER,
          // so device and controller traffic get different colors in the log.
          doc.insertString(doc.getLength(), text + System.lineSeparator(),
                           messageSource == MessageSource.FROM_DEVICE ?
                             DISPENSER :
                             CONTROLLER);
        }
        catch (BadLocationException ignored) {
        }

        // Scrolls to the bottom after validating, in the same way as the event log.
        comLogScrollPane.validate();
        final JScrollBar vertical = comLogScrollPane.getVerticalScrollBar();
        vertical.setValue(vertical.getMaximum());
      }
    });
  }


  /**
   * Writes a com dump entry with color depending on message source.
   *
   * @param text          Text to write to log.
   * @param messageSource Message source.
   * @param timestamp     Timestamp of message.
   */
  public void writeComDumpEntry(@NotNull final String text,
                               @NotNull final MessageSource messageSource,
                               long timestamp)
  {
    // Shares comLogFormatter and its lock with writeComLogEntry, so formatting for the two
    // communication panes runs strictly one call at a time.
    final String time;
    synchronized (comLogFormatter) {
      time = comLogFormatter.format(new Date(timestamp));
    }

    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // Appends to the raw communication pane, which lives in comDumpMainPanel, with the same
        // timestamp prefix and the same source coloring as the communication log.
        final StyledDocument doc = comDumpTextPane.getStyledDocument();
        try {
          doc.insertString(doc.getLength(), time + " ", TIMESTAMP);
          doc.insertString(doc.getLength(), text + System.lineSeparator(),
                           messageSource == MessageSource.FROM_DEVICE ?
                             DISPENSER :
                             CONTROLLER);
        }
        catch (BadLocationException ignored) {
        }

        // Keeps the newest raw line visible by moving the bar to its maximum after the layout
        // update.
        comDumpScrollPane.validate();
        final JScrollBar vertical = comDumpScrollPane.getVerticalScrollBar();
        vertical.setValue(vertical.getMaximum());
      }
    });
  }


  /**
   * Activates and displays the form.
   */
  void display() throws ClassNotFoundException,
      UnsupportedLookAndFeelException,
      InstantiationException,
      IllegalAccessException,
      ConfigStoreException
  {
    // Built fresh on each call, and the toggle handler below closes over this frame to repack it.
    final JFrame frame = new JFrame("FPAdapterTestGUIForm");


    // A new handler is added each time display runs. Its logVisible flag starts false, matching
    // setupUi hiding both log panels, so the first click shows the logs and the next hides them.
    toggleLogLabel.addMouseListener(new MouseAdapter()
    {
      private boolean logVisible = false;

      @Override
      public void mouseClicked(MouseEvent e)
      {
        logVisible = !logVisible;
        if (logVisible) {
          logPanel.setVisible(true);
          comDumpMainPanel.setVisible(true);
          // Sets maximum, preferred and minimum size to the same value to override the fixed
          // 176x635 from setupUi. The handler only runs on a click, after display has stored
          // minimizedWidth and height, so the values are set. With the base width of 176, the
          // panel grows to 1176.
          mainPanel.setMaximumSize(new Dimension(minimizedWidth + LOG_WIDTH, height));
          mainPanel.setPreferredSize(new Dimension(minimizedWidth + LOG_WIDTH, height));
          mainPanel.setMinimumSize(new Dimension(minimizedWidth + LOG_WIDTH, height));


          // The panel is revalidated and repainted so the newly visible panels are laid out.
          // frame.pack() then resizes the window to the new preferred size, since the frame is not
          // user-resizable and would otherwise keep its old bounds.
          mainPanel.revalidate();
          mainPanel.repaint();
          frame.pack();
        }
        else {
          // Hides both log panels and restores the width measured at startup, then repacks so the
          // window shrinks back.
          logPanel.setVisible(false);
          comDumpMainPanel.setVisible(false);
          mainPanel.setMaximumSize(new Dimension(minimizedWidth, height));
          mainPanel.setPreferredSize(new Dimension(minimizedWidth, height));
          mainPanel.setMinimumSize(new Dimension(minimizedWidth, height));
          mainPanel.revalidate();
          mainPanel.repaint();
          frame.pack();
        }
      }
    });

    frame.setContentPane(mainPanel);
    // Closing the frame through the window system exits the JVM, just as the close icon does.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // Must be set before pack: pack makes the frame displayable, and Swing rejects setUndecorated
    // on a displayable frame.
    frame.setUndecorated(true);
    frame.setIconImages(Icons.getImages(IconName.OBVANO_LOGO));
    // Sizes the frame to mainPanel's preferred size, the fixed 176x635 from setupUi, and lays it
    // out so the width and height read next are real values, not zero.
    frame.pack();

    // Captured once, while the logs are still hidden, so these are the collapsed dimensions the
    // toggle handler grows from and returns to.
    minimizedWidth = mainPanel.getWidth();
    height = mainPanel.getHeight();
    frame.setResizable(false);
    // Passing null centers the window on the screen.
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    // The same handler is registered for both mouse and mouse-motion events on the frame, because
    // an undecorated frame has no title bar the window system could drag.
    FrameDragHandler dragHandler = new FrameDragHandler(frame);
    frame.addMouseListener(dragHandler);
    frame.addMouseMotionListener(dragHandler);
  }




  /**
   * Method generated by IntelliJ IDEA GUI Designer.
   *
   * @noinspection ALL
   */
  private void setupUi()
  {
    // Builds the whole component tree top-down: each component is created, stored in its field and
    // added to its parent. GridConstraints arguments are row, column, row span, column span,
    // anchor, fill, horizontal and vertical size policy, then minimum, preferred and maximum size,
    // where null or -1 leaves a value free. Placement comes from these constraints, not from the
    // order of the add calls.
    final JPanel main;
    main = new JPanel();
    mainPanel = main;
    // The main grid has 3 rows and 3 columns with no gaps. The header spans row 0 and the footer
    // spans row 2. Row 1 holds the fuel point panel in column 0, the event and communication logs
    // in column 1, and the raw communication pane in column 2.
    main.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), 0, 0, false, false));
    main.setBackground(new Color(-16749705));
    // Fixed at 176x635 through minimum, preferred and maximum size. The log toggle in display
    // replaces all three sizes when it widens or narrows the panel.
    main.setMaximumSize(new Dimension(176, 635));
    main.setMinimumSize(new Dimension(176, 635));
    main.setPreferredSize(new Dimension(176, 635));
    // The border gets a null title, so only its line is drawn around the window edge. Colors here
    // and below are packed ARGB integers.
    main.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16777216)), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel adapterTest;
    adapterTest = new JPanel();
    adapterTestPanel = adapterTest;
    adapterTest.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, 0, false, false));
    adapterTest.setBackground(new Color(-16749705));
    main.add(adapterTest, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel mid;
    mid = new JPanel();
    midPanel = mid;
    // Four rows with 4-pixel insets: the readouts in row 0, status in row 1, a spacer in row 2 and
    // buttons in row 3, even though they are added in a different order.
    mid.setLayout(new GridLayoutManager(4, 1, new Insets(4, 4, 4, 4), -1, -1, false, false));
    mid.setAutoscrolls(false);
    mid.setBackground(new Color(-6905686));
    adapterTest.add(mid, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel status;
    status = new JPanel();
    statusPanel = status;
    status.setLayout(new GridLayoutManager(3, 1, new Insets(4, 4, 4, 4), -1, -1, false, false));
    status.setBackground(new Color(-16777216));
    // The status block has its minimum, preferred and maximum width all set to 165, which keeps
    // its width steady whatever text the mode and state labels show.
    mid.add(status, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(165, -1), new Dimension(165, -1), new Dimension(165, -1)));
    final JPanel modePanel;
    modePanel = new JPanel();
    modePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    modePanel.setOpaque(false);
    status.add(modePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // Passing -1 for style and size to $$$getFont$$$ keeps the panel's current style and size and
    // only switches the family to Arial when that font can display the test characters.
    modePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16749705)), "Status", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION, this.$$$getFont$$$("Arial", -1, -1, modePanel.getFont()), new Color(-16749705)));
    final JLabel modeLabel;
    modeLabel = new JLabel();
    operatingModeLabel = modeLabel;
    final Font modeFont = this.$$$getFont$$$("Arial", Font.BOLD, 18, modeLabel.getFont());
    if (modeFont != null) modeLabel.setFont(modeFont);
    modeLabel.setForeground(new Color(-5548260));
    // 0 is SwingConstants.CENTER, which centers the text and places it centered relative to any
    // icon. The same value is used on the other labels below.
    modeLabel.setHorizontalAlignment(0);
    modeLabel.setHorizontalTextPosition(0);
    modeLabel.setOpaque(false);
    modeLabel.setText("OFFLINE");
    modePanel.add(modeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel statePanel;
    statePanel = new JPanel();
    statePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    statePanel.setOpaque(false);
    status.add(statePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    statePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16749705)), "State", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION, this.$$$getFont$$$("Arial", -1, -1, statePanel.getFont()), new Color(-16749705)));
    final JLabel stateText;
    stateText = new JLabel();
    stateLabel = stateText;
    final Font stateFont = this.$$$getFont$$$("Arial", Font.BOLD, 18, stateText.getFont());
    if (stateFont != null) stateText.setFont(stateFont);
    stateText.setForeground(new Color(-5548260));
    stateText.setHorizontalAlignment(0);
    stateText.setHorizontalTextPosition(0);
    stateText.setText("IDLE");
    statePanel.add(stateText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel nozzlePanel;
    nozzlePanel = new JPanel();
    // One row of eight columns with 2-pixel gaps. Columns 0 to 7 hold nozzle labels 1 to 8 in
    // order.
    nozzlePanel.setLayout(new GridLayoutManager(1, 8, new Insets(4, 2, 6, 2), 2, -1, false, false));
    nozzlePanel.setOpaque(false);
    status.add(nozzlePanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    nozzlePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16749705)), "Nozzle Selection", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, this.$$$getFont$$$("Arial", -1, -1, nozzlePanel.getFont()), new Color(-16749705)));
    final JLabel nozzleLabel1;
    nozzleLabel1 = new JLabel();
    nozzle1 = nozzleLabel1;
    nozzleLabel1.setBackground(new Color(-16760242));
    final Font nozzleFont1 = this.$$$getFont$$$("Arial", Font.BOLD, 14, nozzleLabel1.getFont());
    if (nozzleFont1 != null) nozzleLabel1.setFont(nozzleFont1);
    nozzleLabel1.setForeground(new Color(-1));
    nozzleLabel1.setHorizontalAlignment(0);
    nozzleLabel1.setHorizontalTextPosition(0);
    nozzleLabel1.setIconTextGap(0);
    // Opaque is required for the background color to be painted at all, and both the initial color
    // and later setNozzleLifted changes depend on it. Each of the eight labels repeats this setup.
    nozzleLabel1.setOpaque(true);
    nozzleLabel1.setText("1");
    nozzlePanel.add(nozzleLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel nozzleLabel2;
    nozzleLabel2 = new JLabel();
    nozzle2 = nozzleLabel2;
    nozzleLabel2.setBackground(new Color(-16760242));
    final Font nozzleFont2 = this.$$$getFont$$$("Arial", Font.BOLD, 14, nozzleLabel2.getFont());
    if (nozzleFont2 != null) nozzleLabel2.setFont(nozzleFont2);
    nozzleLabel2.setForeground(new Color(-1));
    nozzleLabel2.setHorizontalAlignment(0);
    nozzleLabel2.setHorizontalTextPosition(0);
    nozzleLabel2.setIconTextGap(0);
    nozzleLabel2.setOpaque(true);
    nozzleLabel2.setText("2");
    nozzlePanel.add(nozzleLabel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel nozzleLabel3;
    nozzleLabel3 = new JLabel();
    nozzle3 = nozzleLabel3;
    nozzleLabel3.setBackground(new Color(-16760242));
    final Font nozzleFont3 = this.$$$getFont$$$("Arial", Font.BOLD, 14, nozzleLabel3.getFont());
    if (nozzleFont3 != null) nozzleLabel3.setFont(nozzleFont3);
    nozzleLabel3.setForeground(new Color(-1));
    nozzleLabel3.setHorizontalAlignment(0);
    nozzleLabel3.setHorizontalTextPosition(0);
    nozzleLabel3.setIconTextGap(0);
    nozzleLabel3.setOpaque(true);
    nozzleLabel3.setText("3");
    nozzlePanel.add(nozzleLabel3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel nozzleLabel4;
    nozzleLabel4 = new JLabel();
    nozzle4 = nozzleLabel4;
    nozzleLabel4.setBackground(new Color(-16760242));
    final Font nozzleFont4 = this.$$$getFont$$$("Arial", Font.BOLD, 14, nozzleLabel4.getFont());
    if (nozzleFont4 != null) nozzleLabel4.setFont(nozzleFont4);
    nozzleLabel4.setForeground(new Color(-1));
    nozzleLabel4.setHorizontalAlignment(0);
    nozzleLabel4.setHorizontalTextPosition(0);
    nozzleLabel4.setIconTextGap(0);
    nozzleLabel4.setOpaque(true);
    nozzleLabel4.setText("4");
    nozzlePanel.add(nozzleLabel4, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel nozzleLabel5;
    nozzleLabel5 = new JLabel();
    nozzle5 = nozzleLabel5;
    nozzleLabel5.setBackground(new Color(-16760242));
    final Font nozzleFont5 = this.$$$getFont$$$("Arial", Font.BOLD, 14, nozzleLabel5.getFont());
    if (nozzleFont5 != null) nozzleLabel5.setFont(nozzleFont5);
    nozzleLabel5.setForeground(new Color(-1));
    nozzleLabel5.setHorizontalAlignment(0);
    nozzleLabel5.setHorizontalTextPosition(0);
    nozzleLabel5.setIconTextGap(0);
    nozzleLabel5.setOpaque(true);
    nozzleLabel5.setText("5");
    nozzlePanel.add(nozzleLabel5, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel nozzleLabel6;
    nozzleLabel6 = new JLabel();
    nozzle6 = nozzleLabel6;
    nozzleLabel6.setBackground(new Color(-16760242));
    final Font nozzleFont6 = this.$$$getFont$$$("Arial", Font.BOLD, 14, nozzleLabel6.getFont());
    if (nozzleFont6 != null) nozzleLabel6.setFont(nozzleFont6);
    nozzleLabel6.setForeground(new Color(-1));
    nozzleLabel6.setHorizontalAlignment(0);
    nozzleLabel6.setHorizontalTextPosition(0);
    nozzleLabel6.setIconTextGap(0);
    nozzleLabel6.setOpaque(true);
    nozzleLabel6.setText("6");
    nozzlePanel.add(nozzleLabel6, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel nozzleLabel7;
    nozzleLabel7 = new JLabel();
    nozzle7 = nozzleLabel7;
    nozzleLabel7.setBackground(new Color(-16760242));
    final Font nozzleFont7 = this.$$$getFont$$$("Arial", Font.BOLD, 14, nozzleLabel7.getFont());
    if (nozzleFont7 != null) nozzleLabel7.setFont(nozzleFont7);
    nozzleLabel7.setForeground(new Color(-1));
    nozzleLabel7.setHorizontalAlignment(0);
    nozzleLabel7.setHorizontalTextPosition(0);
    nozzleLabel7.setIconTextGap(0);
    nozzleLabel7.setOpaque(true);
    nozzleLabel7.setText("7");
    nozzlePanel.add(nozzleLabel7, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel nozzleLabel8;
    nozzleLabel8 = new JLabel();
    nozzle8 = nozzleLabel8;
    nozzleLabel8.setBackground(new Color(-16760242));
    final Font nozzleFont8 = this.$$$getFont$$$("Arial", Font.BOLD, 14, nozzleLabel8.getFont());
    if (nozzleFont8 != null) nozzleLabel8.setFont(nozzleFont8);
    nozzleLabel8.setForeground(new Color(-1));
    nozzleLabel8.setHorizontalAlignment(0);
    nozzleLabel8.setHorizontalTextPosition(0);
    nozzleLabel8.setIconTextGap(0);
    nozzleLabel8.setOpaque(true);
    nozzleLabel8.setText("8");
    nozzlePanel.add(nozzleLabel8, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel spacer;
    spacer = new JPanel();
    spacerPanel = spacer;
    spacer.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    spacer.setOpaque(false);
    // A vertical gap between status and buttons, with a height of at least 1, preferably 4 and at
    // most 8 pixels. It is fixed vertically so it does not absorb extra space.
    mid.add(spacer, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 1), new Dimension(-1, 4), new Dimension(-1, 8)));
    final JPanel display;
    display = new JPanel();
    displayPanel = display;
    // Three readout rows: volume in row 0, amount in row 1 and price in row 2.
    display.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    display.setBackground(new Color(-16777216));
    mid.add(display, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel volume;
    volume = new JPanel();
    volumePanel = volume;
    volume.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    volume.setOpaque(false);
    display.add(volume, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    volume.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16749705)), "Volume", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, this.$$$getFont$$$("Arial", -1, -1, volume.getFont()), new Color(-16749705)));
    final JLabel volumeText;
    volumeText = new JLabel();
    volumeLabel = volumeText;
    // A bold 28-point monospaced font gives every digit the same width, so changing values do not
    // shift the centered text. The "000000" placeholder stays until updateSpotCheck runs.
    final Font volumeFont = this.$$$getFont$$$("Monospaced", Font.BOLD, 28, volumeText.getFont());
    if (volumeFont != null) volumeText.setFont(volumeFont);
    volumeText.setForeground(new Color(-5548260));
    volumeText.setHorizontalAlignment(0);
    volumeText.setText("000000");
    volume.add(volumeText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel price;
    price = new JPanel();
    pricePanel = price;
    price.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    price.setOpaque(false);
    display.add(price, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    price.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16749705)), "Price", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, this.$$$getFont$$$("Arial", -1, -1, price.getFont()), new Color(-16749705)));
    final JLabel priceText;
    priceText = new JLabel();
    priceLabel = priceText;
    final Font priceFont = this.$$$getFont$$$("Monospaced", Font.BOLD, 28, priceText.getFont());
    if (priceFont != null) priceText.setFont(priceFont);
    priceText.setForeground(new Color(-5548260));
    priceText.setHorizontalAlignment(0);
    priceText.setText("000000");
    price.add(priceText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel amount;
    amount = new JPanel();
    amountPanel = amount;
    amount.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    amount.setOpaque(false);
    display.add(amount, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    amount.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16749705)), "Amount", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, this.$$$getFont$$$("Arial", -1, -1, amount.getFont()), new Color(-16749705)));
    final JLabel amountText;
    amountText = new JLabel();
    amountLabel = amountText;
    final Font amountFont = this.$$$getFont$$$("Monospaced", Font.BOLD, 28, amountText.getFont());
    if (amountFont != null) amountText.setFont(amountFont);
    amountText.setForeground(new Color(-5548260));
    amountText.setHorizontalAlignment(0);
    amountText.setText("000000");
    amount.add(amountText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel buttons;
    buttons = new JPanel();
    buttonPanel = buttons;
    // Eight button rows in order: open fuel point, authorize, set fuel mode, set prices, abort,
    // suspend, request totals and lights. None of these buttons takes focus.
    buttons.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    buttons.setOpaque(false);
    buttons.setRequestFocusEnabled(true);
    mid.add(buttons, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JButton authorize;
    authorize = new JButton();
    authorizeButton = authorize;
    authorize.setAutoscrolls(false);
    authorize.setFocusable(false);
    final Font authorizeFont = this.$$$getFont$$$("Arial", -1, 16, authorize.getFont());
    if (authorizeFont != null) authorize.setFont(authorizeFont);
    authorize.setRequestFocusEnabled(false);
    authorize.setText("Authorize");
    buttons.add(authorize, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton setFuelMode;
    setFuelMode = new JButton();
    setFuelModeButton = setFuelMode;
    setFuelMode.setAutoscrolls(false);
    setFuelMode.setEnabled(true);
    setFuelMode.setFocusable(false);
    final Font setFuelModeFont = this.$$$getFont$$$("Arial", -1, 16, setFuelMode.getFont());
    if (setFuelModeFont != null) setFuelMode.setFont(setFuelModeFont);
    setFuelMode.setRequestFocusEnabled(false);
    setFuelMode.setText("Set Fuel Mode");
    buttons.add(setFuelMode, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton setPrices;
    setPrices = new JButton();
    setPricesButton = setPrices;
    setPrices.setAutoscrolls(false);
    // Starts disabled, as the suspend button does. The other operation buttons start enabled.
    setPrices.setEnabled(false);
    setPrices.setFocusable(false);
    final Font setPricesFont = this.$$$getFont$$$("Arial", -1, 16, setPrices.getFont());
    if (setPricesFont != null) setPrices.setFont(setPricesFont);
    setPrices.setRequestFocusEnabled(false);
    setPrices.setText("Set prices");
    buttons.add(setPrices, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton requestTotals;
    requestTotals = new JButton();
    requestTotalsButton = requestTotals;
    requestTotals.setAutoscrolls(false);
    requestTotals.setFocusable(false);
    final Font requestTotalsFont = this.$$$getFont$$$("Arial", -1, 16, requestTotals.getFont());
    if (requestTotalsFont != null) requestTotals.setFont(requestTotalsFont);
    requestTotals.setRequestFocusEnabled(false);
    requestTotals.setText("Request Totals");
    buttons.add(requestTotals, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton openFuelPoint;
    openFuelPoint = new JButton();
    openFuelPointButton = openFuelPoint;
    openFuelPoint.setAutoscrolls(false);
    openFuelPoint.setFocusable(false);
    final Font openFuelPointFont = this.$$$getFont$$$("Arial", -1, 16, openFuelPoint.getFont());
    if (openFuelPointFont != null) openFuelPoint.setFont(openFuelPointFont);
    openFuelPoint.setRequestFocusEnabled(false);
    openFuelPoint.setText("Open Fuel Point");
    buttons.add(openFuelPoint, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton lights;
    lights = new JButton();
    lightsButton = lights;
    lights.setAutoscrolls(false);
    lights.setFocusable(false);
    final Font lightsFont = this.$$$getFont$$$("Arial", -1, 16, lights.getFont());
    if (lightsFont != null) lights.setFont(lightsFont);
    lights.setRequestFocusEnabled(false);
    lights.setText("Lights On");
    buttons.add(lights, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton suspend;
    suspend = new JButton();
    suspendButton = suspend;
    // The action command, label and text are all the same string, so SUSPEND_TEXT, read from
    // getText in the constructor, is "Suspend Fueling".
    suspend.setActionCommand("Suspend Fueling");
    suspend.setEnabled(false);
    suspend.setFocusable(false);
    final Font suspendFont = this.$$$getFont$$$("Arial", -1, 16, suspend.getFont());
    if (suspendFont != null) suspend.setFont(suspendFont);
    suspend.setLabel("Suspend Fueling");
    suspend.setRequestFocusEnabled(false);
    suspend.setText("Suspend Fueling");
    buttons.add(suspend, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton abortFueling;
    abortFueling = new JButton();
    abortFuelingButton = abortFueling;
    abortFueling.setAutoscrolls(false);
    abortFueling.setFocusable(false);
    final Font abortFuelingFont = this.$$$getFont$$$("Arial", -1, 16, abortFueling.getFont());
    if (abortFuelingFont != null) abortFueling.setFont(abortFuelingFont);
    abortFueling.setRequestFocusEnabled(false);
    abortFueling.setText("Abort Fueling");
    buttons.add(abortFueling, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel log;
    log = new JPanel();
    logPanel = log;
    // Two rows, the event log above the communication log, with 4-pixel vertical spacing. The
    // panel sits in column 1 of the main grid, has a minimum width of 400, and is the only part
    // that wants to grow horizontally when the window widens.
    log.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 6, 3), -1, 4, false, false));
    log.setBackground(new Color(-6905174));
    log.setOpaque(true);
    // Hidden from the start, which matches the toggle handler's logVisible flag beginning as
    // false.
    log.setVisible(false);
    main.add(log, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(400, -1), null, null));
    final JPanel eventLog;
    eventLog = new JPanel();
    eventLogPanel = eventLog;
    eventLog.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 5, 0), -1, -1, false, false));
    eventLog.setOpaque(false);
    log.add(eventLog, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    eventLog.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-1)), "Operation", TitledBorder.RIGHT, TitledBorder.DEFAULT_POSITION, this.$$$getFont$$$(null, -1, -1, eventLog.getFont()), new Color(-1)));
    final JScrollPane eventLogScroll;
    eventLogScroll = new JScrollPane();
    eventLogScrollPane = eventLogScroll;
    // Preferred height of 400 pixels, and the pane wants to grow in both directions inside the
    // event log panel.
    eventLog.add(eventLogScroll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 400), null));
    final JPanel eventLogNoWrap;
    eventLogNoWrap = new JPanel();
    eventLogNoWrapPanel = eventLogNoWrap;
    eventLogNoWrap.setLayout(new BorderLayout(0, 0));
    // The text pane sits in a plain panel instead of being the viewport view itself. A JPanel is
    // not Scrollable, so the viewport gives it its preferred width, long lines stay unwrapped and
    // the horizontal scroll bar appears. The other two logs use the same arrangement.
    eventLogScroll.setViewportView(eventLogNoWrap);
    final JTextPane eventLogText;
    eventLogText = new JTextPane();
    eventLogTextPane = eventLogText;
    eventLogText.setBackground(new Color(-1));
    eventLogNoWrap.add(eventLogText, BorderLayout.CENTER);
    final JPanel eventLogButtons;
    eventLogButtons = new JPanel();
    eventLogButtonPanel = eventLogButtons;
    eventLogButtons.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    eventLogButtons.setOpaque(false);
    eventLog.add(eventLogButtons, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JButton clearEventLog;
    clearEventLog = new JButton();
    clearEventLogButton = clearEventLog;
    clearEventLog.setFocusable(false);
    clearEventLog.setText("Clear");
    eventLogButtons.add(clearEventLog, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton eventLogSave;
    eventLogSave = new JButton();
    eventLogSaveButton = eventLogSave;
    // Starts disabled, as the communication log's Save button does. The raw communication Save
    // button starts enabled.
    eventLogSave.setEnabled(false);
    eventLogSave.setFocusable(false);
    eventLogSave.setRequestFocusEnabled(true);
    eventLogSave.setText("Save");
    eventLogButtons.add(eventLogSave, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer eventLogSpacer;
    eventLogSpacer = new Spacer();
    // The spacer in the middle column grows to take the free width, pushing Clear to the left and
    // Save to the right edge.
    eventLogButtons.add(eventLogSpacer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JPanel comLog;
    comLog = new JPanel();
    comLogPanel = comLog;
    comLog.setLayout(new GridLayoutManager(2, 1, new Insets(2, 0, 2, 0), -1, -1, false, false));
    comLog.setOpaque(false);
    log.add(comLog, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    comLog.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-1)), "Communication", TitledBorder.RIGHT, TitledBorder.DEFAULT_POSITION, null, new Color(-1)));
    final JScrollPane comLogScroll;
    comLogScroll = new JScrollPane();
    comLogScrollPane = comLogScroll;
    comLog.add(comLogScroll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 400), null));
    final JPanel comLogNoWrap;
    comLogNoWrap = new JPanel();
    comLogNoWrapPanel = comLogNoWrap;
    comLogNoWrap.setLayout(new BorderLayout(0, 0));
    comLogNoWrap.setOpaque(false);
    comLogScroll.setViewportView(comLogNoWrap);
    final JTextPane comLogText;
    comLogText = new JTextPane();
    comLogTextPane = comLogText;
    comLogText.setBackground(new Color(-1));
    comLogNoWrap.add(comLogText, BorderLayout.CENTER);
    final JPanel comLogButtons;
    comLogButtons = new JPanel();
    comLogButtonPanel = comLogButtons;
    comLogButtons.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    comLogButtons.setOpaque(false);
    comLog.add(comLogButtons, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JButton clearComLog;
    clearComLog = new JButton();
    clearComLogButton = clearComLog;
    clearComLog.setFocusable(false);
    clearComLog.setText("Clear");
    comLogButtons.add(clearComLog, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton comLogSave;
    comLogSave = new JButton();
    comLogSaveButton = comLogSave;
    comLogSave.setEnabled(false);
    comLogSave.setFocusable(false);
    comLogSave.setText("Save");
    comLogButtons.add(comLogSave, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer comLogSpacer;
    comLogSpacer = new Spacer();
    comLogButtons.add(comLogSpacer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JPanel footer;
    footer = new JPanel();
    footerPanel = footer;
    footer.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    footer.setOpaque(false);
    // The footer spans all three columns of row 2, with a preferred height of 15.
    main.add(footer, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(-1, 15), null));
    final JLabel obvano;
    obvano = new JLabel();
    obvanoLabel = obvano;
    final Font obvanoFont = this.$$$getFont$$$("Arial", Font.BOLD, 20, obvano.getFont());
    if (obvanoFont != null) obvano.setFont(obvanoFont);
    obvano.setForeground(new Color(-1));
    obvano.setText("OBVANO");
    footer.add(obvano, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel header;
    header = new JPanel();
    headerPanel = header;
    header.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, 0, false, false));
    header.setOpaque(false);
    // The header spans all three columns of row 0 and is held at exactly 41 pixels high by its
    // three size values.
    main.add(header, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 41), new Dimension(-1, 41), new Dimension(-1, 41)));
    final JPanel leftButtons;
    leftButtons = new JPanel();
    leftButtonPanel = leftButtons;
    leftButtons.setLayout(new GridLayoutManager(1, 1, new Insets(2, 2, 2, 2), -1, -1, false, false));
    leftButtons.setOpaque(false);
    header.add(leftButtons, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel config;
    config = new JLabel();
    configLabel = config;
    config.setFocusable(false);
    config.setHorizontalAlignment(0);
    config.setHorizontalTextPosition(0);
    config.setIconTextGap(0);
    config.setRequestFocusEnabled(false);
    config.setText("");
    // The config label has a fixed 16x16 cell, with no text, for the gear icon set in the
    // constructor.
    leftButtons.add(config, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(16, 16), new Dimension(16, 16), new Dimension(16, 16)));
    final JPanel headerText;
    headerText = new JPanel();
    headerTextPanel = headerText;
    headerText.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    headerText.setOpaque(false);
    header.add(headerText, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel adapterName;
    adapterName = new JLabel();
    adapterNameLabel = adapterName;
    adapterName.setFocusable(false);
    final Font adapterNameFont = this.$$$getFont$$$("Arial", Font.BOLD, 20, adapterName.getFont());
    if (adapterNameFont != null) adapterName.setFont(adapterNameFont);
    adapterName.setForeground(new Color(-1));
    adapterName.setHorizontalAlignment(0);
    adapterName.setHorizontalTextPosition(0);
    // Placeholder adapter name, shown until other code replaces the text.
    adapterName.setText("- - - - - -");
    headerText.add(adapterName, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 20), null, null));
    final JLabel subtitle;
    subtitle = new JLabel();
    subtitle.setFocusable(false);
    final Font subtitleFont = this.$$$getFont$$$("Arial", Font.PLAIN, 12, subtitle.getFont());
    if (subtitleFont != null) subtitle.setFont(subtitleFont);
    subtitle.setForeground(new Color(-1));
    subtitle.setHorizontalAlignment(0);
    subtitle.setText("FP Adapter Test");
    // 3 is SwingConstants.BOTTOM, which places the subtitle text at the bottom of its fixed
    // 15-pixel row.
    subtitle.setVerticalAlignment(3);
    subtitle.setVerticalTextPosition(3);
    headerText.add(subtitle, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 15), new Dimension(-1, 15), new Dimension(-1, 15)));
    final JPanel rightButtons;
    rightButtons = new JPanel();
    rightButtonPanel = rightButtons;
    // Two rows: the close icon in row 0 above the log toggle icon in row 1, each in a fixed 16x16
    // cell.
    rightButtons.setLayout(new GridLayoutManager(2, 1, new Insets(2, 2, 2, 2), -1, -1, false, false));
    rightButtons.setOpaque(false);
    header.add(rightButtons, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel toggleLog;
    toggleLog = new JLabel();
    toggleLogLabel = toggleLog;
    toggleLog.setBackground(new Color(-1));
    toggleLog.setOpaque(true);
    toggleLog.setRequestFocusEnabled(true);
    toggleLog.setText("");
    rightButtons.add(toggleLog, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, 0, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(16, 16), new Dimension(16, 16), new Dimension(16, 16)));
    final JLabel close;
    close = new JLabel();
    closeLabel = close;
    close.setIconTextGap(0);
    close.setText("");
    rightButtons.add(close, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, 0, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(16, 16), new Dimension(16, 16), new Dimension(16, 16)));
    final JPanel comDumpMain;
    comDumpMain = new JPanel();
    comDumpMainPanel = comDumpMain;
    // The raw communication pane sits in column 2 of the main grid and is hidden at start. The log
    // toggle shows and hides it together with logPanel.
    comDumpMain.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 6, 3), -1, -1, false, false));
    comDumpMain.setBackground(new Color(-6905174));
    comDumpMain.setVisible(false);
    main.add(comDumpMain, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel comDump;
    comDump = new JPanel();
    comDumpPanel = comDump;
    comDump.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    comDump.setBackground(new Color(-6905174));
    comDump.setOpaque(false);
    comDump.setVisible(true);
    // The raw communication panel's width is fixed at 300 through all three sizes, so in the
    // expanded window the event and communication logs take the rest of the added width.
    comDumpMain.add(comDump, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(300, -1), new Dimension(300, -1), new Dimension(300, -1)));
    comDump.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-1)), "Raw Communication", TitledBorder.RIGHT, TitledBorder.DEFAULT_POSITION, null, new Color(-1)));
    final JScrollPane comDumpScroll;
    comDumpScroll = new JScrollPane();
    comDumpScrollPane = comDumpScroll;
    comDump.add(comDumpScroll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel comDumpNoWrap;
    comDumpNoWrap = new JPanel();
    comDumpNoWrapPanel = comDumpNoWrap;
    comDumpNoWrap.setLayout(new BorderLayout(0, 0));
    comDumpScroll.setViewportView(comDumpNoWrap);
    final JTextPane comDumpText;
    comDumpText = new JTextPane();
    comDumpTextPane = comDumpText;
    comDumpNoWrap.add(comDumpText, BorderLayout.CENTER);
    final JPanel comDumpButtons;
    comDumpButtons = new JPanel();
    comDumpButtonPanel = comDumpButtons;
    // Clear is anchored west in column 0 and Save east in column 1, so the two buttons sit at
    // opposite ends of the row.
    comDumpButtons.setLayout(new GridLayoutManager(1, 2, new Insets(2, 0, 2, 0), -1, -1, false, false));
    comDumpButtons.setOpaque(false);
    comDump.add(comDumpButtons, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JButton comDumpSave;
    comDumpSave = new JButton();
    comDumpSaveButton = comDumpSave;
    comDumpSave.setText("Save");
    comDumpButtons.add(comDumpSave, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton comDumpClear;
    comDumpClear = new JButton();
    comDumpClearButton = comDumpClear;
    comDumpClear.setText("Clear");
    comDumpButtons.add(comDumpClear, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$()
  {
    // Returns the same panel that display installs as the frame's content pane.
    return mainPanel;
  }

  /**
   * @noinspection ALL
   */
  private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont)
  {
    // Callers pass the component's current font. A null here yields null, and every caller checks
    // for null before calling setFont.
    if (currentFont == null) return null;
    final String resultName;
    if (fontName == null) {
      resultName = currentFont.getName();
    } else {
      // A 10-point plain instance of the requested family is built only as a probe. If it cannot
      // draw 'a' or '1', the current font's name is kept.
      final Font testFont = new Font(fontName, Font.PLAIN, 10);
      if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
        resultName = fontName;
      } else {
        resultName = currentFont.getName();
      }
    }
    // A negative style or size means "keep the current one". For example, ("Arial", -1, 16, a bold
    // 12-point font) gives a bold 16-point font, and ("Arial", Font.BOLD, 18, ...) sets both
    // values.
    Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    // The name is lowercased with the English locale, so the "mac" prefix check does not depend on
    // the default locale's case rules. A missing property reads as an empty string and counts as
    // not macOS.
    boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    // On macOS a plain Font with the same family, style and size is built. Elsewhere the font
    // comes from StyleContext.getFont, which looks fonts up by family, style and size.
    Font fontWithFallback = isMac ? new Font(font.getFamily(), font.getStyle(), font.getSize()) : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
    // The result is always returned as a FontUIResource, wrapping it if needed, so Swing treats it
    // as a look-and-feel default rather than a font the application set explicitly.
    return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
  }
}
