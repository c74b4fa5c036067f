/*
 * Tests CoFlexRouter routing over loopback sockets. Requests sent on a reserved com link reach the
 * server-side receivers whose isAccepting holds, and a server request reaches the client link's
 * receiver. Each receiver is a queue filtered by a tag under the message root, so each test polls
 * the queues with timeouts to see where a message went. Sends with no route or an unreachable
 * route fail with NotConnectedException, and TapNetRouter sends LOGIN again on each new connection
 * before it forwards requests.
 */
package se.obvano.lib.communication.tapnet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.throwables.NotConnectedException;

/**
 * The limit runs on a separate thread, so a blocked socket call fails the test instead of stalling
 * the run.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CoFlexRouterTest {

    /**
     * Registers a receiver of the messages whose root holds the tag (all when null).
     */
    public static BlockingQueue<CoFlexMsg> receive(final CoFlexRouter router, final CoFlexTagId accepted) {
        final BlockingQueue<CoFlexMsg> got = new LinkedBlockingQueue<>();
        router.registerReceiver(receiver(got, accepted));
        return got;
    }

    private static CoFlexReceiver receiver(final BlockingQueue<CoFlexMsg> got, final CoFlexTagId accepted) {
        return new CoFlexReceiver() {
            @Override
            public void handleMessage(@NotNull final CoFlexMsg msg) {
                got.add(msg);
            }

            @Override
            public boolean isAccepting(@NotNull final CoFlexMsg msg) {
                // A null tag accepts every message; otherwise the root tag's getTag must find the
                // accepted tag.
                return accepted == null || msg.getRootTag().getTag(accepted) != null;
            }

            @Override
            public @NotNull String getLabel() {
                return "test " + accepted;
            }
        };
    }

    static CoFlexMsg msg(final CoFlexTagId tagId) {
        final CoFlexMsg msg = CoFlexMsg.createMsg();
        // The tag is added without variables, so these tests route on its id alone.
        msg.getRootTag().addTag(tagId);
        return msg;
    }

    @Test
    void messagesGoToTheReceiversThatAcceptThemAndBackToTheClients() throws Exception {
        final CoFlexRouter serverRouter = new CoFlexRouter("server");
        final BlockingQueue<CoFlexMsg> statusReceiver = receive(serverRouter, CoFlexTagId.STATUS_ACK);
        final BlockingQueue<CoFlexMsg> installReceiver = receive(serverRouter, CoFlexTagId.INSTALL_REQ);
        // Port 0 gives the server a free port, which getPort passes to the client's route.
        final CoFlexServer server = new CoFlexServer(serverRouter, "server", InetAddress.getLoopbackAddress(), 0);

        final CoFlexRouter clientRouter = new CoFlexRouter("client", 5);
        final BlockingQueue<CoFlexMsg> atClient = new LinkedBlockingQueue<>();
        // The link's own receiver accepts only TERMINAL messages, which is how the server's
        // request is found at the client.
        final CoFlexComLink link = clientRouter.reserveComLink("link", receiver(atClient, CoFlexTagId.TERMINAL));
        // Link sends go out over this default route, since the router has no other.
        clientRouter.setDefaultRoute(new CoFlexSocketRoute("to server", new InetSocketAddress("127.0.0.1", server.getPort()), false));

        link.sendRequest(msg(CoFlexTagId.STATUS_ACK));
        // Each request reaches only the receiver for its tag.
        assertNotNull(statusReceiver.poll(5, TimeUnit.SECONDS));
        link.sendRequest(msg(CoFlexTagId.INSTALL_REQ));
        assertNotNull(installReceiver.poll(5, TimeUnit.SECONDS));
        // The 200 ms poll gives a misrouted INSTALL_REQ time to arrive before the test decides
        // that none did.
        assertNull(statusReceiver.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(0, installReceiver.size());

        // A request from the server router travels back over the client's open connection to the
        // TERMINAL receiver.
        serverRouter.sendRequest(msg(CoFlexTagId.TERMINAL));
        assertNotNull(atClient.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void sendingWithoutAConnectionFails() throws IOException {
        final int closedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        final CoFlexRouter alone = new CoFlexRouter("alone");
        // With no route at all the send fails at once.
        assertThrows(NotConnectedException.class, () -> alone.sendRequest(msg(CoFlexTagId.STATUS_ACK)));
        // A route to a port with no listener fails in the same way.
        alone.setDefaultRoute(new CoFlexSocketRoute("nowhere", new InetSocketAddress("127.0.0.1", closedPort), true));
        assertThrows(NotConnectedException.class, () -> alone.sendRequest(msg(CoFlexTagId.STATUS_ACK)));
        // A TapNetRouter aimed at the same closed port also throws NotConnectedException when
        // asked to send.
        final TapNetComLink tapNet = new TapNetRouter("tapnet", new InetSocketAddress("127.0.0.1", closedPort), CoFlexAppType.FNS_V2, 1, false);
        assertThrows(NotConnectedException.class, () -> tapNet.sendRequest(CoFlexAppType.FLEX_WORKER, 1, msg(CoFlexTagId.STATUS_ACK)));
    }

    @Test
    void tapNetRouterLogsInAgainAfterEachReconnect() throws Exception {
        // The 5-second accept timeout makes accept throw if the router never connects.
        try (ServerSocket tapNet = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            tapNet.setSoTimeout(5000);
            final TapNetRouter router = new TapNetRouter("tapnet", new InetSocketAddress("127.0.0.1", tapNet.getLocalPort()),
                    CoFlexAppType.FNS_V2, 90005, false);
            // LOGIN is the first frame, with the app type as sender type and 90005 as sender id,
            // and closing this socket makes the router connect again.
            try (Socket first = tapNet.accept()) {
                final CoFlexMsg login = CoFlexMsg.readFrame(first.getInputStream());
                assertNotNull(login.getRootTag().getTag(CoFlexTagId.LOGIN));
                assertEquals(CoFlexAppType.FNS_V2.getId(), login.getHeader().getVariable(CoFlexVarId.SENDER_TYPE).getValueAsInt());
                assertEquals(90005, login.getHeader().getVariable(CoFlexVarId.SENDER_ID).getValueAsInt());
            }
            try (Socket second = tapNet.accept()) {
                // On the new connection LOGIN comes first again, before any forwarded request.
                assertNotNull(CoFlexMsg.readFrame(second.getInputStream()).getRootTag().getTag(CoFlexTagId.LOGIN));
                // sendRequest puts its first two arguments into the header as receiver type and
                // receiver id.
                router.sendRequest(CoFlexAppType.FLEX_WORKER, 3, msg(CoFlexTagId.INSTALL_REQ));
                final CoFlexMsg sent = CoFlexMsg.readFrame(second.getInputStream());
                assertEquals(CoFlexAppType.FLEX_WORKER.getId(), sent.getHeader().getVariable(CoFlexVarId.RECEIVER_TYPE).getValueAsInt());
                assertEquals(3, sent.getHeader().getVariable(CoFlexVarId.RECEIVER_ID).getValueAsInt());
                assertNotNull(sent.getRootTag().getTag(CoFlexTagId.INSTALL_REQ));
            }
        }
    }
}
