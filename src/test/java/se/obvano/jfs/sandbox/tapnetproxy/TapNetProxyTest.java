/*
 * Runs a TapNetProxy in this JVM between a client router and a CoFlexServer that plays TapNet on a
 * free loopback port. That port reaches the proxy through the tapnet.port system property. Queues
 * from CoFlexRouterTest.receive collect what arrives at TapNet and at the client. The proxy's
 * login must carry sender id 42, and the client's STATUS_ACK must arrive with receiver id 1 and
 * its status intact. A message sent from TapNet must reach the client.
 */
package se.obvano.jfs.sandbox.tapnetproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static se.obvano.lib.communication.tapnet.client.CoFlexRouterTest.receive;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.obvano.lib.communication.tapnet.client.CoFlexRouter;
import se.obvano.lib.communication.tapnet.client.CoFlexServer;
import se.obvano.lib.communication.tapnet.client.CoFlexSocketRoute;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;

/**
 * The proxy's own port 2090 is fixed in the code; TapNet runs on a free port given by tapnet.port.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TapNetProxyTest {

    @Test
    void clientMessagesReachTapNetWithAReceiverIdAndAnswersComeBack() throws Exception {
        final CoFlexRouter tapNet = new CoFlexRouter("TapNet");
        final BlockingQueue<CoFlexMsg> atTapNet = receive(tapNet, null);
        // Port 0 lets the operating system choose a free port, and getPort returns the port it
        // chose.
        final CoFlexServer tapNetServer = new CoFlexServer(tapNet, "TapNet", InetAddress.getLoopbackAddress(), 0);
        // Set before the proxy is created.
        System.setProperty("tapnet.port", Integer.toString(tapNetServer.getPort()));

        new TapNetProxy(42, "127.0.0.1");
        // The first message at TapNet is expected to be the proxy's login, within 5 s.
        final CoFlexMsg login = atTapNet.poll(5, TimeUnit.SECONDS);
        assertEquals(42, login.getHeader().getVariable(CoFlexVarId.SENDER_ID).getValueAsInt());

        final CoFlexRouter client = new CoFlexRouter("client");
        final BlockingQueue<CoFlexMsg> atClient = receive(client, null);
        // The client's default route points at the proxy's fixed port 2090.
        client.setDefaultRoute(new CoFlexSocketRoute("proxy", new InetSocketAddress("127.0.0.1", 2090), true));
        final CoFlexMsg status = CoFlexMsg.createMsg();
        status.getRootTag().addTag(CoFlexTagId.STATUS_ACK).addVariable(CoFlexVarId.CONTROLLER_STATUS, CoFlexDataTypeId.SIGNED_32, 3);
        client.sendRequest(status);

        // A null from poll after 5 s would fail with a NullPointerException on the next line.
        final CoFlexMsg forwarded = atTapNet.poll(5, TimeUnit.SECONDS);
        assertEquals(1, forwarded.getHeader().getVariable(CoFlexVarId.RECEIVER_ID).getValueAsInt());
        assertEquals(3, forwarded.getRootTag().getTag(CoFlexTagId.STATUS_ACK).getVariable(CoFlexVarId.CONTROLLER_STATUS).getValueAsInt());

        final CoFlexMsg answer = CoFlexMsg.createMsg();
        answer.getRootTag().addTag(CoFlexTagId.INSTALL_REQ);
        // The message sent from TapNet must travel back through the proxy and arrive at the client
        // with its INSTALL_REQ tag.
        tapNet.sendRequest(answer);
        assertNotNull(atClient.poll(5, TimeUnit.SECONDS).getRootTag().getTag(CoFlexTagId.INSTALL_REQ));
    }
}
