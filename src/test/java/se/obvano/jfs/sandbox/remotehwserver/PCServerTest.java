/*
 * Starts PCServer's main on a daemon thread and waits until its port accepts connections. An
 * FNSHardwarePlatform and a second RemoteHardwareLayer client then act on it. The platform sets
 * the LEDs and module power, and the other client reads the resulting mockup GPIO pins. CAN frames
 * then cross between the platform's FNS transceiver and the other client's multi transceiver. A
 * filter check follows: one of two frames sent to the platform side must not arrive.
 */
package se.obvano.jfs.sandbox.remotehwserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.remotehw.RemoteHardwareLayer;

/**
 * The PCServer job: an FNS platform on a PC drives the server's mockup GPIO and shares its CAN bus
 * with the other clients.
 */
class PCServerTest
{
	@Test
	void platformDrivesMockupGpioAndSharesTheCanBus() throws Exception
	{
		final Thread server = new Thread(() ->
		{
			try
			{
				PCServer.main(new String[0]);
			}
			catch (Exception e)
			{
				// The checked exception is wrapped so it can leave the Runnable, which ends the
				// server thread with a stack trace.
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		waitForPort(FNSHardwarePlatform.REMOTE_HW_PORT);

		final FNSHardwarePlatform platform = new FNSHardwarePlatform();
		final RemoteHardwareLayer other = new RemoteHardwareLayer("127.0.0.1", FNSHardwarePlatform.REMOTE_HW_PORT);
		try
		{
			platform.setLEDValue(FNSHardwarePlatform.LEDValue.SEVEN);
			platform.setLEDDotOn();
			platform.setStatusLedOn();
			platform.setModulePowerOn();
			final Gpio gpio = other.getGPIO();
			final StringBuilder pins = new StringBuilder();
			// Reads pins 1 to 11 into a string, '1' for HIGH and '0' otherwise.
			for (int pin = 1; pin <= 11; pin++)
			{
				pins.append(gpio.getPinState(pin) == State.HIGH ? '1' : '0');
			}
			// power, address, status LED, segments a-g (7 = a b c), dot
			assertEquals("10" + "1" + "1110000" + "1", pins.toString());
			platform.setModulePowerOff();
			// After power off, pin 1 must read LOW.
			assertEquals(State.LOW, gpio.getPinState(1));

			final CANTransceiver fns = platform.getCanBus().openFNSTransceiver();
			final CANTransceiver multi = other.getCANBus().openMultiTransceiver();
			// The other client's bus is started only after both transceivers are open.
			other.getCANBus().start();
			fns.send(new CanMessage(new CanId(0x465), new byte[] {1, 2, 3}));
			final CanMessage got = multi.receive(3000);
			assertEquals(0x465, got.getCanId().getRawCanId());
			assertEquals("[1, 2, 3]", java.util.Arrays.toString(got.getData()));

			multi.send(new CanMessage(new CanId(0x465), new byte[] {9}));
			multi.send(new CanMessage(new CanId(0x065), new byte[] {7}));
			// Of the two frames sent from the multi side, only 0x065 must reach the FNS
			// transceiver. Nothing else may arrive within 300 ms, so 0x465 from that side is not
			// delivered to it.
			assertEquals(0x065, fns.receive(3000).getCanId().getRawCanId());
			assertNull(fns.receive(300));
		}
		finally
		{
			// Closes the second client and resets all log levels to INFO, even when an assertion
			// fails.
			other.close();
			Logging.setAllLogLevels(LogLevel.INFO);
		}
	}

	/**
	 * Tries up to 100 times, 50 ms apart, so about 5 s plus connect time, then fails.
	 */
	private static void waitForPort(final int port) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (java.io.IOException e)
			{
				Thread.sleep(50);
			}
		}
		throw new AssertionError("server did not start");
	}
}
