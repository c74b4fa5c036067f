package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.text.Text;

/**
 * The client of {@link ComBusDataTransferTestServer}: sends blocks of random bytes and checks the echo.
 */
public final class ComBusDataTransferTestClient {
	/** Bytes sent in each round. */
	private static final int BLOCK_SIZE = 100;
	/** Silence after which the rest of an echo counts as lost. */
	private static final int ECHO_TIMEOUT_MS = 500;

	private ComBusDataTransferTestClient() {
	}

	/**
	 * Sends one block per round, reads its echo and prints each byte that came back different, the bytes that
	 * did not come back, and at the end the totals.
	 */
	public static void start(@NotNull final SerialComBus comBus, @NotNull final BitRate bitRate, final int rounds) throws IOException, TimeoutException {
		comBus.setComSettings(bitRate, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
		final Random random = new Random();
		final byte[] sent = new byte[BLOCK_SIZE];
		final byte[] echo = new byte[BLOCK_SIZE];
		long bytesBack = 0;
		long differing = 0;
		comBus.reserveBus(5_000);
		try {
			for (int round = 1; round <= rounds; round++) {
				random.nextBytes(sent);
				// Late echo bytes of an earlier round must not be taken for this one.
				comBus.clearReceiveBuffer();
				comBus.write(sent);
				int received = 0;
				int size;
				while (received < BLOCK_SIZE && (size = comBus.read(echo, received, BLOCK_SIZE - received, ECHO_TIMEOUT_MS)) > 0) {
					received += size;
				}
				for (int i = 0; i < received; i++) {
					if (echo[i] != sent[i]) {
						System.out.println(comBus + " round " + round + ": byte " + i + " sent " + Text.byteToHex(sent[i]) + ", got " + Text.byteToHex(echo[i]));
						differing++;
					}
				}
				if (received < BLOCK_SIZE) {
					System.out.println(comBus + " round " + round + ": " + (BLOCK_SIZE - received) + " of " + BLOCK_SIZE + " bytes did not come back");
				}
				bytesBack += received;
			}
		} finally {
			comBus.releaseBus();
		}
		System.out.println(comBus + ": " + rounds + " rounds, " + ((long) rounds * BLOCK_SIZE) + " bytes sent, " + bytesBack + " came back, " + differing + " of them different");
	}
}
