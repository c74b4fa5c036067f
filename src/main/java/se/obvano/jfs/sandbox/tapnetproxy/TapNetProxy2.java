/*
 * Relays CoFlex messages between a TapNet host on port 2090 and local clients served by a
 * CoFlexServer on port 2091, with one receiver per router resending each message through the
 * other. Outbound messages are not modified. Instead, the receiver id and type are read from the
 * header, defaulted when absent, and passed to sendRequest with the message. main takes the client
 * id and TapNet address from its arguments and then sleeps to keep the process running.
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
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVariable;
import se.obvano.lib.throwables.NotConnectedException;

// TODO: avoid System.out in this class, and get rid of all e.printStackTrace() calls
public final class TapNetProxy2 {

  /**
   * Logger named after the enclosing TapNetProxy2 class, found through the anonymous subclass.
   */
  private static final Logging LOGGING = Logging.getInstance(new Object() {}.getClass().getEnclosingClass().getName());

  TapNetProxy2(final int clientId, @NotNull final String tapNetIp) throws IOException {

    // The TapNet port is fixed at 2090 here, with no system property to override it.
    final TapNetRouter tapNetConnection = new TapNetRouter("TapNet Connection",
        new InetSocketAddress(tapNetIp, 2090), CoFlexAppType.FNS_V2, clientId, false);

    final CoFlexRouter localRouter = new CoFlexRouter("Local");

    localRouter.registerReceiver(new CoFlexReceiver() {
      @Override
      public void handleMessage(@NotNull final CoFlexMsg msg) {
        LOGGING.info("FROM_CLIENT: " + msg, "TapNet");
        try {
          CoFlexVariable recIdVar =  msg.getHeader().getVariable(CoFlexVarId.RECEIVER_ID);
          // A header without RECEIVER_ID sends to id 1, while a RECEIVER_ID of 5 sends to 5.
          int recId;
          if(recIdVar==null) {
            recId = 1;
          } else {
            recId = recIdVar.getValueAsInt();
          }
          // Receiver type and id are passed to sendRequest directly, with the type taken from the
          // header's RECEIVER_TYPE; a missing type defaults to FNS_V2.
          CoFlexVariable recTypeVar = msg.getHeader().getVariable(CoFlexVarId.RECEIVER_TYPE);
          // With neither header variable present, the request goes to type FNS_V2 and id 1;
          // otherwise the numeric RECEIVER_TYPE is mapped to an app type through getById.
          tapNetConnection.sendRequest(recTypeVar == null ? CoFlexAppType.FNS_V2 : CoFlexAppType.getById(recTypeVar.getValueAsInt()), recId, msg);
        } catch (NotConnectedException | IOException e) {
          // Send failures are logged and the message is dropped without a retry.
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

    // The local CoFlex server listens on all interfaces at port 2091, one above the TapNet port.
    final CoFlexServer localServer = new CoFlexServer(localRouter, "LocalTapNetServer", InetAddress.getByAddress(new byte[]{0,0,0,0}), 2091);

    tapNetConnection.registerReceiver(new CoFlexReceiver() {
      @Override
      public void handleMessage(@NotNull final CoFlexMsg msg) {
        LOGGING.info("FROM_TAPNET: " + msg, "Client");
        try {
          // Traffic from TapNet is forwarded to the local router exactly as received.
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
      // A non-numeric first argument prints a trace and keeps client id 0; the second argument is
      // always used as the TapNet host address.
      clientId = Integer.parseInt(args[0]);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }

    // After setup, the main thread only sleeps 86400000 ms, which is 24 hours.
    new TapNetProxy2(clientId, args[1]);

    //noinspection BusyWait
    Thread.sleep(86400000);

  }
}
