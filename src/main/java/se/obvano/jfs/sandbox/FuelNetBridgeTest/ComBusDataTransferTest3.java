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

/**
 * One transfer of random bytes from a sender bus to a receiver bus on a thread of its own, checked and printed.
 */
public final class ComBusDataTransferTest3 {
	@NotNull private final SerialComBus sender;
	@NotNull private final SerialComBus receiver;
	private final int bps;
	private Thread thread;
	private volatile boolean done;

	public ComBusDataTransferTest3(@NotNull final SerialComBus sender, @NotNull final SerialComBus receiver, @NotNull final BitRate bitRate) throws IOException {
		super();
		this.sender = sender;
		this.receiver = receiver;
		bps = bitRate.getBPS();
		sender.setComSettings(bitRate, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
		receiver.setComSettings(bitRate, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
	}

	/**
	 * Starts the transfer of dataSize bytes, sent chunkSize bytes at a time (once only).
	 *
	 * @param wait true to return only when the transfer has ended, false to return at once
	 */
	public synchronized void start(final int dataSize, final int chunkSize, final boolean wait) throws InterruptedException {
		if (thread == null) {
			thread = new Thread(() -> transfer(dataSize, chunkSize), "Transfer " + sender + " -> " + receiver);
			thread.start();
		}
		if (wait) {
			thread.join();
		}
	}

	/**
	 * Returns true once the transfer has ended and its result is printed.
	 */
	public boolean isDone() {
		return done;
	}

	private void transfer(final int dataSize, final int chunkSize) {
		final byte[] sent = new byte[dataSize];
		new Random().nextBytes(sent);
		final byte[] received = new byte[dataSize];
		// Time a chunk takes on the line, at 10 bits a byte.
		final long chunkMs = Math.max(1, chunkSize * 10_000L / bps);
		final long t1 = System.currentTimeMillis();
		int readPos = 0;
		String result;
		try {
			receiver.reserveBus(5_000);
			sender.reserveBus(5_000);
			receiver.clearReceiveBuffer();
			for (int sendPos = 0; sendPos < dataSize; sendPos += chunkSize) {
				sender.write(sent, sendPos, Math.min(chunkSize, dataSize - sendPos));
				// Reads what comes in while the chunk is on the line, which also paces the sending.
				final long deadline = System.currentTimeMillis() + chunkMs;
				long left;
				while (readPos < dataSize && (left = deadline - System.currentTimeMillis()) > 0) {
					readPos += Math.max(0, receiver.read(received, readPos, dataSize - readPos, (int) left));
				}
			}
			int size;
			while (readPos < dataSize && (size = receiver.read(received, readPos, dataSize - readPos, 1_000)) > 0) {
				readPos += size;
			}
			int differing = 0;
			for (int i = 0; i < readPos; i++) {
				if (received[i] != sent[i]) {
					differing++;
				}
			}
			result = (readPos == dataSize && differing == 0 ? "OK" : "FAILED") + ", " + readPos + " of " + dataSize
					+ " bytes received, " + differing + " different";
		} catch (IOException | TimeoutException e) {
			result = "FAILED after " + readPos + " of " + dataSize + " bytes: " + e.getMessage();
		} finally {
			sender.releaseBus();
			receiver.releaseBus();
		}
		System.out.println("Transfer " + sender + " -> " + receiver + ": " + result + ", " + (System.currentTimeMillis() - t1) + " ms");
		done = true;
	}
}
