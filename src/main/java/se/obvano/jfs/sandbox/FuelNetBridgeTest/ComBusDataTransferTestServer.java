/*
 * Echoes bytes received on a serial ComBus straight back to the sender, as a Runnable meant to run
 * on its own thread. The constructor sets the line format (eight data bits, no parity, one stop
 * bit, full duplex) at the given bit rate, and run then loops without end, reading up to 20 bytes
 * at a time and writing back whatever arrived.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;

/**
 * A real short dirty test used to debug data transfer on a ComBus.
 */
public final class ComBusDataTransferTestServer implements Runnable {
	private static final Logging LOGGING = Logging.getInstance(new Object(){}.getClass().getEnclosingClass().getName());

	@NotNull private final ComBus comBus;

	public ComBusDataTransferTestServer(@NotNull final SerialComBus comBus, @NotNull final BitRate bitRate) throws IOException {
		super();
		
		this.comBus = comBus;
		comBus.setComSettings(bitRate, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL);
	}

	@Override
	public void run() {
		comBus.reserveBus();
		byte[] buffer = new byte[20];
		while(true) {
			try {
				// A read error is printed and the loop carries on, so run never returns; a read of
				// zero or fewer bytes writes nothing back.
				final int length = comBus.read(buffer, 20);
				if(length > 0) {
					comBus.write(buffer, 0, length);
				}
			} catch (Exception e) {
				System.err.println("Failed to read from ComBus: " + e.getMessage());
			}
		}
	}
}
