package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;

/**
 * The client of {@link ComBusDataTransferTestServer2}: sends a block in chunks and checks the block that comes
 * back.
 */
public final class ComBusDataTransferTestClient2 {
	/** The server listens 1 s after it has started; the client sends after this pause. */
	private static final int SERVER_START_MS = 1_500;

	@NotNull private final SerialComBus comBus;
	private final int chunkSize;
	private final long waitMs;
	private final int waitNs;

	public ComBusDataTransferTestClient2(@NotNull final SerialComBus comBus, @NotNull final BitRate bitRate, final int chunkSize, final long interChunkDelayNs) throws IOException {
		super();
		this.comBus = comBus;
		this.chunkSize = chunkSize;
		comBus.setComSettings(bitRate, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
		waitMs = interChunkDelayNs / 1_000_000;
		waitNs = (int)(interChunkDelayNs - (waitMs * 1_000_000));
	}

	/**
	 * Sends dataSize random bytes in chunks with the delay after each, reads the block the server sends back
	 * and prints the result.
	 *
	 * @return true when the whole block came back unchanged
	 */
	public boolean transfer(final int dataSize) throws IOException, InterruptedException {
		final byte[] sent = new byte[dataSize];
		new Random().nextBytes(sent);
		final byte[] back = new byte[dataSize];
		int received = 0;
		final long t1;
		comBus.reserveBus();
		try {
			Thread.sleep(SERVER_START_MS);
			comBus.clearReceiveBuffer();
			t1 = System.currentTimeMillis();
			for (int sendPos = 0; sendPos < dataSize; sendPos += chunkSize) {
				comBus.write(sent, sendPos, Math.min(chunkSize, dataSize - sendPos));
				Thread.sleep(waitMs);
				Thread.sleep(0, waitNs);
			}
			// The server reads with a 1 s timeout, then sends back chunk by chunk.
			final int timeoutMs = (int)(1_000 + waitMs);
			int size;
			while (received < dataSize && (size = comBus.read(back, received, dataSize - received, timeoutMs)) > 0) {
				received += size;
			}
		} finally {
			comBus.releaseBus();
		}
		final long time = System.currentTimeMillis() - t1;
		int differing = 0;
		for (int i = 0; i < received; i++) {
			if (back[i] != sent[i]) {
				differing++;
			}
		}
		final boolean ok = received == dataSize && Arrays.equals(sent, back);
		System.out.println(comBus + ": " + (ok ? "transfer OK" : "transfer FAILED") + ", " + received + " of " + dataSize
				+ " bytes came back, " + differing + " different, " + time + " ms");
		return ok;
	}
}
