/*
 * Tests the serial framing of FuelNetBridgeHardwareLayer. Its Parser, fed bytes in any chunking,
 * returns each message as its type byte followed by the payload and skips noise and bad frames.
 * The second test links two pseudo terminals with socat; a far-end thread reads one of them with
 * the same Parser and frame() and answers GPIO set and get requests and echoes CAN frames, so the
 * layer's GPIO and FNS CAN transceiver are checked end to end. That test is skipped when
 * /usr/bin/socat cannot be run.
 */
package se.obvano.jfs.fuelnet.communication.fuelnetbridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
		final byte[] get = FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.GET_GPIO, new byte[] {5});
		line.writeBytes(new byte[] {0x00, (byte) 0xA5, 'S', 6});
		line.writeBytes(get);
		line.writeBytes(new byte[] {0x00, (byte) 0xA5, 'C', 40});
		line.writeBytes(FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.CAN, new byte[] {0x04, 0x65, 7}));
		final byte[] bytes = line.toByteArray();
		final FuelNetBridgeHardwareLayer.Parser parser = new FuelNetBridgeHardwareLayer.Parser();
		// Splitting the stream after byte 9 makes a frame span two feed calls, so the parser must
		// keep partial input between calls.
		final List<byte[]> found = new ArrayList<>(parser.feed(Arrays.copyOf(bytes, 9)));
		found.addAll(parser.feed(Arrays.copyOfRange(bytes, 9, bytes.length)));
		// The bad 'S' message (its length runs into the 'G' message) is dropped, the 'G' kept.
		assertEquals(2, found.size());
		assertArrayEquals(new byte[] {'G', 5}, found.get(0));
		assertArrayEquals(new byte[] {'C', 0x04, 0x65, 7}, found.get(1));
		// The first two payload bytes give the id, 0x04 and 0x65 making 0x465, and the rest is the
		// data.
		assertEquals("0x465 [07]", FuelNetBridgeHardwareLayer.canMessage(new byte[] {0x04, 0x65, 7}).toString());
	}

	@Test
	void gpioAndCanFramesCrossTheSerialLine(@TempDir final Path dir) throws Exception
	{
		assumeTrue(new File("/usr/bin/socat").canExecute(), "socat is needed");
		final File near = dir.resolve("near").toFile();
		final File far = dir.resolve("far").toFile();
		// socat links two ptys at paths in the temp dir; the layer uses near and the test's
		// far-end port uses far.
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=" + far).start();
		final SerialPort bridge = new SerialPort(far.getPath());
		try
		{
			// Waits at most 100 times 20 ms, two seconds, for socat to create both links.
			for (int i = 0; i < 100 && !(near.exists() && far.exists()); i++)
			{
				Thread.sleep(20);
			}
			bridge.openPort();
			final Thread farEnd = new Thread(() -> farEnd(bridge));
			// A daemon thread cannot keep the JVM alive if a read on the port is still blocked.
			farEnd.setDaemon(true);
			farEnd.start();

			final FuelNetBridgeHardwareLayer layer = new FuelNetBridgeHardwareLayer(near.getPath(), 16);
			layer.getGPIO().setPinState(1, State.HIGH);
			assertEquals(State.HIGH, layer.getGPIO().getPinState(1));
			// Pin 2 was never set, and the far end answers an unknown pin with 0, read as LOW.
			assertEquals(State.LOW, layer.getGPIO().getPinState(2));

			final CANTransceiver fns = layer.getCANBus().openFNSTransceiver();
			// The far end masks the first payload byte with 0x03, so 0x04 becomes 0x00 and the
			// reply arrives with id 0x065.
			fns.send(new CanMessage(new CanId(0x465), new byte[] {1, 2}));
			final CanMessage reply = fns.receive(2000);
			assertEquals(0x065, reply.getCanId().getRawCanId());
			assertArrayEquals(new byte[] {1, 2}, reply.getData());
			// Each frame gets exactly one reply, so the next receive times out after 100 ms and
			// gives null.
			assertNull(fns.receive(100));
		}
		finally
		{
			// Closing the port makes the far end's read throw, which ends its loop.
			bridge.closePort();
			socat.destroy();
		}
	}

	/** The far end: keeps the GPIO levels and sends each CAN frame back as from the module. */
	private static void farEnd(final SerialPort port)
	{
		// Keyed by pin number, holding the last level set on that pin.
		final Map<Byte, Byte> pins = new HashMap<>();
		final FuelNetBridgeHardwareLayer.Parser parser = new FuelNetBridgeHardwareLayer.Parser();
		try
		{
			while (port.isOpened())
			{
				// readBytes(1) blocks for one byte at a time, and the parser gathers them into
				// whole messages.
				for (final byte[] m : parser.feed(port.readBytes(1)))
				{
					answer(port, pins, m[0], Arrays.copyOfRange(m, 1, m.length));
				}
			}
		}
		catch (Exception e)
		{
			// The port was closed.
		}
	}

	private static void answer(final SerialPort port, final Map<Byte, Byte> pins, final byte type, final byte[] payload) throws Exception
	{
		switch (type)
		{
			case FuelNetBridgeHardwareLayer.SET_GPIO:
				// For SET_GPIO, payload[0] is the pin and payload[1] its level; the reply repeats
				// the payload.
				pins.put(payload[0], payload[1]);
				port.writeBytes(FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.SET_GPIO_REPLY, payload));
				break;
			case FuelNetBridgeHardwareLayer.GET_GPIO:
				port.writeBytes(FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.GET_GPIO_REPLY,
					new byte[] {payload[0], pins.getOrDefault(payload[0], (byte) 0)}));
				break;
			default:
				// For example 0x04 & 0x03 = 0x00, so the echoed frame's id changes from 0x465 to
				// 0x065.
				payload[0] &= 0x03;
				port.writeBytes(FuelNetBridgeHardwareLayer.frame(FuelNetBridgeHardwareLayer.CAN, payload));
		}
	}
}
