/*
 * Receives one block of a fixed size from a serial ComBus and then sends it back in chunks, with a
 * pause between chunks, to exercise transfer on the bus. start launches a worker thread that runs
 * serverThread, which reserves the bus, fills the whole buffer, echoes it, releases the bus and
 * clears started. stop raises the volatile stop flag that both the read loop and the send loop
 * check, then waits briefly for the worker to end.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.text.Text;

/**
 * A real short dirty test used to debug data transfer on a ComBus.
 */
public final class ComBusDataTransferTestServer2 {
	private static final Logging LOGGING = Logging.getInstance(new Object(){}.getClass().getEnclosingClass().getName());

	@NotNull private final ComBus comBus;
	@NotNull private Thread serverThread;
	private volatile boolean stop;
	private volatile boolean started;
	/**
	 * Together with waitNs, holds the inter-chunk delay split into whole milliseconds and leftover
	 * nanoseconds, which serverThread passes to Thread.sleep.
	 */
	private final long waitMs;
	private final int waitNs;

	public ComBusDataTransferTestServer2(@NotNull final SerialComBus comBus, @NotNull final BitRate bitRate, final int chunkSize, final long interChunkDelayNs) throws IOException {
		super();
		stop = false;
		started = false;
		
		this.comBus = comBus;
		comBus.setComSettings(bitRate, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
		// To achieve best resolution possible with Thread, convert nanoseconds to milliseconds with no decimals and
		// calculate total remaining nanoseconds
		waitMs = interChunkDelayNs / 1_000_000;
		// For example, 2_500_000 ns gives waitMs 2 and waitNs 500_000. The delay must not be
		// negative, since Thread.sleep takes only non-negative milliseconds and nanoseconds from 0
		// to 999_999.
		waitNs = (int)(interChunkDelayNs - (waitMs * 1_000_000));
	}

	
	/**
	 * Does nothing while a worker is marked as started, so a second call does not start a second
	 * reader on the same bus.
	 */
	public synchronized void start(final int bufferSize, final int chunkSize) {
		if (!started) {
			started = true;
			stop = false;
			serverThread = new Thread(new Runnable() {
				@Override public void run() {
					ComBusDataTransferTestServer2.this.serverThread(bufferSize, chunkSize);
				}
			});
			serverThread.start();
		}
	}

	public synchronized boolean stop() {
		if (started) {
			stop = true;
			try {
				// Waits at most one second. The result is true only if the worker has cleared
				// started by then, that is, it has finished its send phase or failed to reserve
				// the bus.
				serverThread.join(1_000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return !started;
	}
	
	
	public void serverThread(final int bufferSize, final int chunkSize) {
		started = true;
		try {
			comBus.reserveBus(5_000);
			try {
				Thread.sleep(1_000);
			} catch (InterruptedException e) {
			}
			
			// The one-second pause followed by the clear drops anything that arrived before this
			// point, so the block read starts at fresh data.
			comBus.clearReceiveBuffer();
			byte[] buffer = new byte[bufferSize];
			
			int readPos = 0;
			try {
				
				long t1 = System.currentTimeMillis();
				while(readPos < bufferSize && !stop)
			    {
			    	final int readSize = comBus.read(buffer, readPos, bufferSize - readPos, 1_000); // Wait for some data
			    	if(readSize > 0) {
			    		readPos += readSize;
			    	}else {
			    		System.out.print("Not enough data received before timeout, missing " + (bufferSize - readPos) + " bytes (");
			    		final int lastByteCount = Math.min(10, readPos);
			    		final byte[] temp = new byte[lastByteCount];
			    		// Copies at most the last ten bytes received: with readPos 3 it copies
			    		// buffer[0..2], and with readPos 0 it copies nothing.
			    		System.arraycopy(buffer, readPos - lastByteCount, temp, 0, lastByteCount);
			    		System.out.println("Last " + lastByteCount + " received: " + Text.bytesToHex(temp, false) + ")");
			    		stop = true;
			    	}
			    }
			} catch (IOException e) {
				LOGGING.error("Failed to read data from ComBus", "readerThread()", e);
				// A partly filled buffer is not sent back.
				stop = true;
			}


			int sendPos = 0;
			
			try {
				long t1 = System.currentTimeMillis();
				
				while(sendPos < bufferSize & !stop) {
			    	// The last chunk is shortened to what remains, so bufferSize 100 with
			    	// chunkSize 32 sends 32, 32, 32 and then 4 bytes.
			    	final int sendSize = Math.min(chunkSize, bufferSize - sendPos);
			    	comBus.write(buffer, sendPos, sendSize);
			    	sendPos += sendSize;
			    	try {
						Thread.sleep(waitMs);
						Thread.sleep(0, waitNs);
					} catch (InterruptedException e) {
					}
			    }
			} catch (IOException e) {
				LOGGING.error("Failed to send data on ComBus", "senderThread()", e);
			}
			
			
		} catch (TimeoutException e) {
			LOGGING.error("Failed to reserve ComBus", "serverThread()");
		}
		finally {
			comBus.releaseBus();
		}
		started = false;
	}	
}
