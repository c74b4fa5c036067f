/*
 * Drives the DummyFns GUI through its Swing buttons while a plain server socket on loopback port
 * 2090 stands in for TapNet. The GUI's private form, log pane and router are read by reflection.
 * Each click runs on the event dispatch thread, and the log text is read after it. Once the GUI
 * connects, CoFlex frames read from the accepted socket show the controller status each button
 * sent. The typed host is then moved to one where nothing listens, and the test checks that the
 * failed send is logged in red before the state line.
 */
package se.obvano.jfs.sandbox.dummyfns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.obvano.lib.communication.tapnet.client.CoFlexRouter;
import se.obvano.lib.communication.tapnet.client.CoFlexSocketRoute;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;

/**
 * Needs a display. TapNet listens on the GUI's fixed port 2090, on the loopback address only.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DummyFnsGuiTest {

    /**
     * Reads a field declared in the owner's own runtime class, private or not. getDeclaredField
     * does not search superclasses, so a field that is only inherited throws NoSuchFieldException.
     */
    private static Object field(final Object owner, final String name) throws ReflectiveOperationException {
        final var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String click(final JButton button, final JTextPane log) throws Exception {
        // invokeAndWait blocks until the button's action listeners have run on the event dispatch
        // thread.
        SwingUtilities.invokeAndWait(button::doClick);
        // A one-element array lets the lambda hand the text back, since a local that a lambda
        // captures must be effectively final.
        final String[] text = new String[1];
        // runs after the log lines the click queued
        SwingUtilities.invokeAndWait(() -> text[0] = log.getText());
        return text[0];
    }

    /**
     * Blocks until one whole frame arrives or the socket's read timeout passes, then returns
     * CONTROLLER_STATUS from the frame's STATUS_ACK tag.
     */
    private static int status(final Socket tapNet) throws Exception {
        return CoFlexMsg.readFrame(tapNet.getInputStream()).getRootTag().getTag(CoFlexTagId.STATUS_ACK)
                .getVariable(CoFlexVarId.CONTROLLER_STATUS).getValueAsInt();
    }

    @Test
    void buttonsSendStatusAcksAndLogThemAndAFailedSendIsLoggedInRed() throws Exception {
        // Building the GUI frame needs a display, so a headless run is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The socket is bound before the GUI is built so that the GUI's connection can land in the
        // backlog of 50 before accept is called.
        try (ServerSocket server = new ServerSocket(2090, 50, InetAddress.getLoopbackAddress())) {
            final DummyFnsGui gui = new DummyFnsGui();
            final JavaFnsGuiForm form = (JavaFnsGuiForm) field(gui, "form");
            final JTextPane log = (JTextPane) field(form, "logPane");
            try {
                assertTrue(click(form.setStateRunningButton, log).endsWith("State changed to RUNNING" + System.lineSeparator()));
                // The accept waits at most 5 s, so a GUI that never connects fails with a
                // SocketTimeoutException well inside the 20 s test timeout.
                server.setSoTimeout(5000);
                try (Socket tapNet = server.accept()) {
                    tapNet.setSoTimeout(5000);
                    // The RUNNING click is expected to send status 3, and the RESET exit below is
                    // expected to send 1.
                    assertEquals(3, status(tapNet));
                    assertTrue(click(form.exitResetButton, log).endsWith("Exit code sent: RESET" + System.lineSeparator()));
                    assertEquals(1, status(tapNet));
                }

                // Reconnect takes the typed host, where nothing listens.
                form.fnsAddressTextField.setText("127.0.0.2");
                SwingUtilities.invokeAndWait(form.reconnectButton::doClick);
                final String text = click(form.setStateStoppedButton, log);
                // Requiring an index above 0 rules out a missing line (-1). Together with the
                // endsWith check, it shows that the failure was logged before the state line.
                final int failed = text.indexOf("Failed to send CoFlex message: ");
                assertTrue(failed > 0 && text.endsWith("State changed to STOPPED" + System.lineSeparator()), text);
                // The character element at that index is the run of text that starts the failure
                // message, and its foreground attribute must be red.
                assertEquals(Color.RED, StyleConstants.getForeground(log.getStyledDocument().getCharacterElement(failed).getAttributes()));
            } finally {
                // Runs in finally so the window is disposed even when an assertion fails.
                SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(form.getMainPanel()).dispose());
                // stops the route's reconnect thread
                ((CoFlexRouter) field(gui, "router")).setDefaultRoute(new CoFlexSocketRoute("off", new InetSocketAddress("127.0.0.2", 2090), false));
            }
        }
    }
}
