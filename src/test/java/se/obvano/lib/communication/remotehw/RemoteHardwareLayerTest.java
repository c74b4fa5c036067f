/*
 * Checks how RemoteHardwareLayer reports hardware it cannot reach. In one case a msglink Server's
 * RequestHandler wraps an ITCHardwareLayer opened on the CAN interface nocan9. In the other no
 * server is listening at all. In both cases the remote CAN bus reads as unavailable, and a CAN
 * send or a GPIO call fails with an exception.
 */
package se.obvano.lib.communication.remotehw;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import se.obvano.itc.ITCHardwareLayer;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.gpio.GPIOException;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.lib.communication.msglink.Server;

class RemoteHardwareLayerTest
{
	@Test
	void serverWithoutItsCanInterfaceLeavesTheRemoteBusUnavailable() throws Exception
	{
		// Port 0 lets the server take any free port, which getPort gives to the layer.
		final Server server = new Server(0, new RequestHandler(new ITCHardwareLayer("nocan9")));
		server.start();
		final RemoteHardwareLayer layer = new RemoteHardwareLayer("127.0.0.1", server.getPort());
		try
		{
			assertFalse(layer.getCANBus().isAvailable());
			final CANTransceiver transceiver = layer.getCANBus().openFNSTransceiver();
			// A transceiver can still be opened, but sending on it throws IOException.
			final IOException e = assertThrows(IOException.class,
				() -> transceiver.send(new CanMessage(new CanId(0x465), new byte[0])));
			// The message must say the bus is not available.
			assertTrue(e.getMessage().contains("not available"), e.getMessage());
		}
		finally
		{
			layer.close();
			server.close();
		}
	}

	@Test
	void gpioFailsWhenNoServerAnswers() throws Exception
	{
		final int port;
		// Binding to port 0 and closing at once leaves a port with nothing listening, so
		// connections to it are refused.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		final RemoteHardwareLayer layer = new RemoteHardwareLayer("127.0.0.1", port);
		// GPIO fails at the call with GPIOException, while the CAN bus reports unavailable without
		// throwing.
		assertThrows(GPIOException.class, () -> layer.getGPIO().setPinState(1, State.HIGH));
		assertFalse(layer.getCANBus().isAvailable());
	}
}
