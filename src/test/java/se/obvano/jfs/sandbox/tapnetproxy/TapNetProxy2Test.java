package se.obvano.jfs.sandbox.tapnetproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;

/**
 * TapNetProxy2 as a program, with TapNet on its fixed port 2090: this class runs before
 * TapNetProxyTest, whose proxy keeps that port for the rest of the JVM.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TapNetProxy2Test {

    @Test
    void aClientMessageWithoutReceiverIsSentToFnsV2Number1() throws Exception {
        try (ServerSocket tapNet = new ServerSocket(2090, 5, InetAddress.getLoopbackAddress())) {
            // Within the test's time, so that the proxy is always stopped.
            tapNet.setSoTimeout(10_000);
            // The child's output, with its error stream merged in, is discarded.
            final Process proxy = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), TapNetProxy2.class.getName(), "7", "127.0.0.1")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try (Socket link = tapNet.accept()) {
                link.setSoTimeout(10_000);
                // The first frame on the link must hold a LOGIN tag.
                assertNotNull(CoFlexMsg.readFrame(link.getInputStream()).getRootTag().getTag(CoFlexTagId.LOGIN));
                final CoFlexMsg status = CoFlexMsg.createMsg();
                status.getRootTag().addTag(CoFlexTagId.STATUS_ACK);
                // connect() retries until the proxy listens on 2091.
                try (Socket client = connect()) {
                    status.writeFrame(client.getOutputStream());
                    final CoFlexMsg forwarded = CoFlexMsg.readFrame(link.getInputStream());
                    assertEquals(CoFlexAppType.FNS_V2.getId(), forwarded.getHeader().getVariable(CoFlexVarId.RECEIVER_TYPE).getValueAsInt());
                    assertEquals(1, forwarded.getHeader().getVariable(CoFlexVarId.RECEIVER_ID).getValueAsInt());
                }
            } finally {
                // Waits for the killed child to end before the server socket is closed.
                proxy.destroyForcibly().waitFor();
            }
        }
    }

    /**
     * Retries every 100 ms with no limit of its own, so the class timeout ends it. Only
     * ConnectException is retried; any other IOException propagates.
     */
    private static Socket connect() throws IOException, InterruptedException {
        while (true) {
            try {
                return new Socket("127.0.0.1", 2091);
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
    }
}
