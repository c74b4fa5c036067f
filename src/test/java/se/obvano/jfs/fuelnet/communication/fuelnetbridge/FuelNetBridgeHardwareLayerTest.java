package se.obvano.jfs.fuelnet.communication.fuelnetbridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jssc.SerialPort;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.gpio.State;

class FuelNetBridgeHardwareLayerTest
{
	@Test
	void parserFindsMessagesAfterNoiseAndBadCheckBytes()
	{
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		line.writeBytes(new byte[] {0x00, (byte) 0xA5, 'S', 2, 1, 1, 0x00});
		line.writeBytes(new byte[] {(byte) 0xA5, 'C', 40});
		line.writeBytes(FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.CAN, new byte[] {0x04, 0x65, 7}));
		final FuelNetBridgeHardwareLayer.Parser parser = new FuelNetBridgeHardwareLayer.Parser();
		byte[] found = null;
		int count = 0;
		for (final byte b : line.toByteArray())
		{
			final byte[] message = parser.feed(b);
			if (message != null)
			{
				found = message;
				count++;
			}
		}
		assertEquals(1, count);
		assertArrayEquals(new byte[] {'C', 0x04, 0x65, 7}, found);
		assertEquals("0x465 [07]", FuelNetBridgeHardwareLayer.canMessage(new byte[] {0x04, 0x65, 7}).toString());
	}

	@Test
	void gpioAndCanFramesCrossTheSerialLine(@TempDir final Path dir) throws Exception
	{
		assumeTrue(new File("/usr/bin/socat").canExecute(), "socat is needed");
		final File near = dir.resolve("near").toFile();
		final File far = dir.resolve("far").toFile();
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far).start();
		final SerialPort bridge = new SerialPort(far.getPath());
		try
		{
			for (int i = 0; i < 100 && !(near.exists() && far.exists()); i++)
			{
				Thread.sleep(20);
			}
			bridge.openPort();
			final Thread farEnd = new Thread(() -> answer(bridge));
			farEnd.setDaemon(true);
			farEnd.start();

			final FuelNetBridgeHardwareLayer layer = new FuelNetBridgeHardwareLayer(near.getPath(), 16);
			layer.getGPIO().setPinState(1, State.HIGH);
			assertEquals(State.HIGH, layer.getGPIO().getPinState(1));
			assertEquals(State.LOW, layer.getGPIO().getPinState(2));

			final CANTransceiver fns = layer.getCANBus().openFNSTransceiver();
			fns.send(new CanMessage(new CanId(0x465), new byte[] {1, 2}));
			final CanMessage reply = fns.receive(2000);
			assertEquals(0x065, reply.getCanId().getRawCanId());
			assertArrayEquals(new byte[] {1, 2}, reply.getData());
			assertNull(fns.receive(100));
		}
		finally
		{
			bridge.closePort();
			socat.destroy();
		}
	}

	/** The far end: keeps the GPIO levels and sends each CAN frame back as from the module. */
	private static void answer(final SerialPort port)
	{
		final Map<Byte, Byte> pins = new HashMap<>();
		final FuelNetBridgeHardwareLayer.Parser parser = new FuelNetBridgeHardwareLayer.Parser();
		try
		{
			while (port.isOpened())
			{
				final byte[] bytes = port.readBytes(1);
				final byte[] m = parser.feed(bytes[0]);
				if (m == null)
				{
					continue;
				}
				final byte[] payload = java.util.Arrays.copyOfRange(m, 1, m.length);
				switch (m[0])
				{
					case 'S':
						pins.put(payload[0], payload[1]);
						port.writeBytes(FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.SET_GPIO_REPLY, payload));
						break;
					case 'G':
						port.writeBytes(FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.GET_GPIO_REPLY,
							new byte[] {payload[0], pins.getOrDefault(payload[0], (byte) 0)}));
						break;
					default:
						payload[0] &= 0x03;
						port.writeBytes(FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.CAN, payload));
				}
			}
		}
		catch (Exception e)
		{
			// The port was closed.
		}
	}
}
