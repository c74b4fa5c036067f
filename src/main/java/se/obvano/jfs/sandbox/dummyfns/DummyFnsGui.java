package se.obvano.jfs.sandbox.dummyfns;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.ServiceStatus;
import se.obvano.lib.communication.tapnet.client.CoFlexComLink;
import se.obvano.lib.communication.tapnet.client.CoFlexReceiver;
import se.obvano.lib.communication.tapnet.client.CoFlexRouter;
import se.obvano.lib.communication.tapnet.client.CoFlexSocketRoute;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.gui.IconName;
import se.obvano.lib.gui.Icons;
import se.obvano.lib.system.ExitCode;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * GUI that sends mocked FNS status and exit codes over CoFlex.
 */
public final class DummyFnsGui {
    /**
     * Style for failure lines in the form log. It is static, yet its red foreground is applied
     * only inside the constructor, so it carries no colour before a DummyFnsGui exists.
     */
    private static final SimpleAttributeSet ERROR = new SimpleAttributeSet();
    private JavaFnsGuiForm form;
    /**
     * Last status picked by a button and UNKNOWN until the first click; the status overload of
     * setState writes it and then reads it into the message.
     */
    private ServiceStatus serviceStatus;
    /**
     * Owns the default route, which reconnect replaces while fnsConnection stays reserved on this
     * same router.
     */
    private final CoFlexRouter router;
    private final CoFlexComLink fnsConnection;


    DummyFnsGui() throws IOException {
        serviceStatus = ServiceStatus.UNKNOWN;

        StyleConstants.setForeground(ERROR, new Color(255, 0, 0));
        router = new CoFlexRouter("LocalRouter", 50);


        // The first target is fixed at loopback port 2090; reconnect later keeps the port and the
        // flag and changes only the host.
        CoFlexSocketRoute fnsRoute = new CoFlexSocketRoute("FNSConnection", new InetSocketAddress("127.0.0.1", 2090), true);
        router.setDefaultRoute(fnsRoute);
        // Both setState overloads send through this link. Its receiver accepts every message and
        // only prints it to standard output, so nothing received appears on the form.
        fnsConnection = router.reserveComLink("DummyFNSGui", new CoFlexReceiver() {
            @Override
            public void handleMessage(@NotNull CoFlexMsg msg) {
                System.out.println("GOT: " + msg);

            }

            @Override
            public boolean isAccepting(@NotNull CoFlexMsg msg) {
              return true;
            }

            @Override
            public @NotNull String getLabel() {
                return "LinkReceiver";
            }
        });


        final JFrame frame = new JFrame("JavaFnsGuiForm");
        form = new JavaFnsGuiForm();
        frame.setContentPane(form.getMainPanel());
        // Closing the window exits the JVM, which also ends the sleep in start.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        frame.setIconImages(Icons.getImages(IconName.OBVANO_LOGO));

        // Listeners run on the Swing event thread, so each click builds its message and calls
        // sendRequest on that thread.
        form.setStateStartingButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ServiceStatus.STARTING);
            }
        });
        form.setStateConfiguringButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ServiceStatus.CONFIGURING);
            }
        });
        form.setStateRunningButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ServiceStatus.RUNNING);
            }
        });
        form.setStateStoppingButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ServiceStatus.STOPPING);
            }
        });
        form.setStateStoppedButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ServiceStatus.STOPPED);
            }
        });
        // The unresponsive button sends ServiceStatus.UPDATING.
        form.setStateUnresponsiveButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ServiceStatus.UPDATING);
            }
        });
        form.setStateUnknownButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ServiceStatus.UNKNOWN);
            }
        });

        // Exit buttons call the ExitCode overload of setState, which leaves serviceStatus
        // unchanged.
        form.exitButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ExitCode.NORMAL_EXIT);
            }
        });
        form.exitResetButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ExitCode.RESET);
            }
        });
        form.exitConfigErrorButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ExitCode.BAD_CONFIGURATION);
            }
        });
        form.exitForcedButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ExitCode.FORCED_RESET);
            }
        });
        form.exitHardResetButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ExitCode.HARD_RESET);
            }
        });
        form.exitNoResourceButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ExitCode.ERROR_ALLOCATING_RESOURCE);
            }
        });
        form.exitOutOfMemButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(ExitCode.OUT_OF_MEMORY);
            }
        });

        form.reconnectButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reconnect();
            }
        });
    }

    /**
     * Builds a new route from the host text in the form, with the same port 2090 and flag, and
     * makes it the router's default. The reserved link is kept and nothing is logged, and an
     * unresolvable host gives an unresolved InetSocketAddress instead of an exception from its
     * constructor.
     */
    private void reconnect() {
        CoFlexSocketRoute fnsRoute = new CoFlexSocketRoute("FNSConnection", new InetSocketAddress(form.fnsAddressTextField.getText(), 2090), true);
        router.setDefaultRoute(fnsRoute);
    }

    /**
     * Registers a second receiver straight on the router, apart from the link's receiver, that
     * also accepts and prints every message, then blocks the main thread. Once main returns, the
     * open window keeps the program running.
     */
    private void start() throws InterruptedException {
        router.registerReceiver(new CoFlexReceiver() {
            @Override
            public void handleMessage(@NotNull CoFlexMsg msg) {
                System.out.println("GOT: " + msg);

            }

            @Override
            public boolean isAccepting(@NotNull CoFlexMsg msg) {
                return  true;
            }

            @Override
            public @NotNull String getLabel() {
                return "LocalCoFlexReceiver";
            }
        });
        // 100000 ms is 100 seconds, and an interrupt leaves through main as InterruptedException.
        Thread.sleep(100000);
    }

    /**
     * Stores the status and sends a message whose header addresses receiver type FNS_V2 with
     * receiver id 1. For example, the Running button puts ServiceStatus.RUNNING.getId() into
     * CONTROLLER_STATUS as a signed 32-bit value, next to the status text "Mocked up from GUI".
     */
    private void setState(final ServiceStatus state) {
        // Assigned first because the message below reads the field, not the parameter.
        serviceStatus = state;

        final CoFlexMsg msg = CoFlexMsg.createMsg();
        msg.getHeader().addVariable(CoFlexVarId.RECEIVER_TYPE, CoFlexDataTypeId.UNSIGNED_32, CoFlexAppType.FNS_V2);
        msg.getHeader().addVariable(CoFlexVarId.RECEIVER_ID, CoFlexDataTypeId.UNSIGNED_32, 1);
        final CoFlexTag statusTag = msg.getRootTag().addTag(CoFlexTagId.STATUS_ACK);
        statusTag.addVariable(CoFlexVarId.CONTROLLER_STATUS, CoFlexDataTypeId.SIGNED_32, serviceStatus.getId());
        statusTag.addVariable(CoFlexVarId.STATUS_TEXT, CoFlexDataTypeId.STRING_16, "Mocked up from GUI");

        // A failed send is logged in red and swallowed. The "State changed" line is still added
        // afterwards, so the log records the change even when nothing was sent.
        try {
            fnsConnection.sendRequest(msg);
        } catch (IOException | NotConnectedException e) {
            form.addLogLine("Failed to send CoFlex message: " + e.getMessage(), ERROR);
        }

        form.addLogLine("State changed to " + state, null);
    }


    /**
     * Uses the same header and STATUS_ACK tag as the status overload, but CONTROLLER_STATUS
     * carries exitCode.getCode() and no status text is added.
     */
    private void setState(final ExitCode exitCode) {
        final CoFlexMsg msg = CoFlexMsg.createMsg();
        msg.getHeader().addVariable(CoFlexVarId.RECEIVER_TYPE, CoFlexDataTypeId.UNSIGNED_32, CoFlexAppType.FNS_V2);
        msg.getHeader().addVariable(CoFlexVarId.RECEIVER_ID, CoFlexDataTypeId.UNSIGNED_32, 1);
        final CoFlexTag statusTag = msg.getRootTag().addTag(CoFlexTagId.STATUS_ACK);
        statusTag.addVariable(CoFlexVarId.CONTROLLER_STATUS, CoFlexDataTypeId.SIGNED_32, exitCode.getCode());

        try {
            fnsConnection.sendRequest(msg);
        } catch (IOException | NotConnectedException e) {
            form.addLogLine("Failed to send CoFlex response: " + e.getMessage(), ERROR);
        }

        form.addLogLine("Exit code sent: " + exitCode, null);
    }

    /**
     * The GUI is built before start, so the window is already up while the main thread sleeps.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        final DummyFnsGui gui = new DummyFnsGui();
        gui.start();
    }

}
