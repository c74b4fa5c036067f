package se.obvano.jfs.sandbox.trash;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.tapnet.client.TapNetRouter;
import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;

/**
 * A dummy FNS identity on TapNet: an FNS_V2 client with the given id and its TapNet router.
 */
final class DummyTapNetFNS {
    @NotNull
    private final TapNetRouter tapNetRouter;

    DummyTapNetFNS(final int clientId, @NotNull final String tapNetHost, final int tapNetPort) {
        tapNetRouter = new TapNetRouter("TapNet FNS " + clientId, new InetSocketAddress(tapNetHost, tapNetPort),
                CoFlexAppType.FNS_V2, clientId, false);
    }

    @NotNull
    TapNetRouter getTapNetRouter() {
        return tapNetRouter;
    }
}
