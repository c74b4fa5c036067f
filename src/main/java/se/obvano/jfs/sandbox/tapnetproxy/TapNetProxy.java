/*
 * Bridges a TapNet host and local CoFlex clients by relaying messages both ways between two
 * routers. The constructor opens a TapNetRouter to the given host and a CoFlexRouter labelled
 * "Local" that is handed to a CoFlexServer on port 2090. It then registers a receiver on each
 * router that resends every message through the other. Messages bound for TapNet get a RECEIVER_ID
 * of 1 added when their header has none. main parses the client id and host, builds the proxy and
 * then keeps the process up by sleeping.
 */
package se.obvano.jfs.sandbox.tapnetproxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.tapnet.client.CoFlexReceiver;
import se.obvano.lib.communication.tapnet.client.CoFlexRouter;
import se.obvano.lib.communication.tapnet.client.CoFlexServer;
import se.obvano.lib.communication.tapnet.client.TapNetRouter;
import se.obvano.lib.communication.tapnet.client.coflex.CoFlexMsg;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVariable;
import se.obvano.lib.throwables.NotConnectedException;

// TODO: avoid System.out in this class, and get rid of all e.printStackTrace() calls
public final class TapNetProxy {

  /**
   * The enclosing class of an anonymous subclass gives the logger name, the fully qualified
   * TapNetProxy name, without writing it out.
   */
  private static final Logging LOGGING = Logging.getInstance(new Object() {}.getClass().getEnclosingClass().getName());

  TapNetProxy(final int clientId, @NotNull final String tapNetIp) throws IOException {

    // Outbound link to the TapNet host on port tapnet.port (default 2090), identifying itself by
    // clientId as an FNS_V2 application.
    final TapNetRouter tapNetConnection = new TapNetRouter("TapNet Connection",
        new InetSocketAddress(tapNetIp, Integer.getInteger("tapnet.port", 2090)), CoFlexAppType.FNS_V2, clientId, false);

    final CoFlexRouter localRouter = new CoFlexRouter("Local");

    localRouter.registerReceiver(new CoFlexReceiver() {
      @Override
      public void handleMessage(@NotNull final CoFlexMsg msg) {
        LOGGING.info("FROM_CLIENT: " + msg, "TapNet");
        try {
          CoFlexTag header = msg.getHeader();
          CoFlexVariable recIdVar =  header.getVariable(CoFlexVarId.RECEIVER_ID);
          // An existing RECEIVER_ID is left untouched; a header without one gets an unsigned
          // 16-bit RECEIVER_ID of 1 before the message is forwarded.
          if(recIdVar==null) {
            header.addVariable(CoFlexVarId.RECEIVER_ID, CoFlexDataTypeId.UNSIGNED_16, 1);
          }
          tapNetConnection.sendRequest(msg);
        } catch (NotConnectedException | IOException e) {
          // A failed send is only logged, so the message is dropped and the sender is not told.
          LOGGING.error("Failed to send to TapNet", "handleMessage()", e);
        }
      }

      @Override
      public boolean isAccepting(@NotNull final CoFlexMsg msg) {
        return true;
      }

      @Override
      @NotNull
      public String getLabel() {
        return "Local";
      }

    });

    // The all-zero address binds every IPv4 interface, so clients on any of them reach
    // localRouter.
    final CoFlexServer localServer = new CoFlexServer(localRouter, "LocalTapNetServer",
        InetAddress.getByAddress(new byte[]{0,0,0,0}), 2090);

    tapNetConnection.registerReceiver(new CoFlexReceiver() {
      @Override
      public void handleMessage(@NotNull final CoFlexMsg msg) {
        LOGGING.info("FROM_TAPNET: " + msg, "Client");
        try {
          // Messages from TapNet go to the local side unchanged, with no header rewrite in this
          // direction.
          localRouter.sendRequest(msg);
        } catch (NotConnectedException | IOException e) {
          LOGGING.error("Failed to send to Client", "handleMessage()", e);
        }
      }

      @Override
      public boolean isAccepting(@NotNull final CoFlexMsg msg) {
        return true;
      }

      @Override
      @NotNull
      public String getLabel() {
        return "Proxy";
      }

    });

  }

  public static void main(String[] args) throws IOException, InterruptedException {
    Logging.setAllLogLevels(LogLevel.INFO);

    int clientId = 0;

    try {
      // For example "7" gives client id 7, while "abc" prints the stack trace and leaves the id at
      // 0; with fewer than two arguments, indexing args throws ArrayIndexOutOfBoundsException.
      clientId = Integer.parseInt(args[0]);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }

    // Construction does all the setup; after it, main only sleeps 86400000 ms, which is 24 hours,
    // before returning.
    new TapNetProxy(clientId, args[1]);

    //noinspection BusyWait
    Thread.sleep(86400000);

  }
}
