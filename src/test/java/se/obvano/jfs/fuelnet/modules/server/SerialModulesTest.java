/*
 * Exercises the serial com buses of an RS485 module and a multi-RS module in slots 2 and 3, behind
 * an I/O module in slot 1, all on a mock hardware layer. It covers bus listing, settings that the
 * module prints back, long transfers split over many frames, clearing the receive buffer, bus
 * reservation, a reflective run of SerialTest's receiver, and com dumps written to a temporary
 * directory. System.out is replaced by a buffer so the printed module traffic and the receiver's
 * report can be searched; the original stream comes back in finally. The rack is closed near the
 * end so that the settings confirmation times out, and finally closes it again.
 */
package se.obvano.jfs.fuelnet.modules.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fuelnet.modules.NoSuchPortException;
import se.obvano.lib.Timer;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBusNotAvailableException;
import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.communication.combus.ComBuses;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.communication.remotehw.MockupHardwareLayer;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.file.cdl.CDLReason;
import stubs.ModuleRack;

/**
 * The serial port buses of the modules on an in-memory bus, with the module rack stand-in as the
 * modules (ports wired 1 with 2, 3 with 4).
 */
class SerialModulesTest
{
	@Test
	void portBusesCarrySettingsAndDataThroughTheModule(@TempDir final Path dumps) throws Exception
	{
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final MockupHardwareLayer layer = new MockupHardwareLayer(100);
		final ModuleRack rack = new ModuleRack("io", "rs485", "multirs");
		rack.attach(layer);
		System.setOut(new PrintStream(out, true));
		try
		{
			// The temporary directory is where the buses write their com dumps.
			final Modules modules = new Modules(new FNSHardwarePlatform(layer, FnsGpioMapping.STRAIGHT_MAP()), layer.getCANBus(), dumps.toFile(), 2);
			assertTrue(modules.waitForModules(10_000));
			final ComBuses buses = modules.getComBuses();
			// The I/O module in slot 1 has no serial ports, so the list starts at module 2, and
			// each serial module adds four ports.
			assertEquals("[module 2 port 1: GENERIC_SERIAL, module 2 port 2: GENERIC_SERIAL, module 2 port 3: GENERIC_SERIAL, "
				+ "module 2 port 4: GENERIC_SERIAL, module 3 port 1: GENERIC_SERIAL, module 3 port 2: GENERIC_SERIAL, "
				+ "module 3 port 3: GENERIC_SERIAL, module 3 port 4: GENERIC_SERIAL]", buses.getComBusViews().toString());
			assertEquals(8, buses.getComBuses(ComBusType.GENERIC_SERIAL).size());
			assertTrue(buses.getComBuses(ComBusType.IFSF_LON).isEmpty());
			// Module 1 is the I/O module and module 2 has no port 5, so neither request gives a
			// bus.
			assertThrows(ComBusNotAvailableException.class, () -> buses.getComBus(1, 1, CDLProtocol.UNDEFINED));
			assertThrows(ComBusNotAvailableException.class, () -> buses.getComBus(2, 5, CDLProtocol.UNDEFINED));

			final CanModuleRS485 rs485 = (CanModuleRS485) modules.getModule(2);
			assertEquals(4, rs485.getPortCount());
			// Ports are numbered from 1 to 4 on the module itself.
			assertThrows(NoSuchPortException.class, () -> rs485.getComBus(0));
			assertThrows(NoSuchPortException.class, () -> rs485.getComBus(5));
			// Taking the bus through ComBuses with DART records that protocol, which the com dump
			// header shows later.
			final SerialComBus one = (SerialComBus) buses.getComBus(2, 1, CDLProtocol.DART);
			final SerialComBus two = rs485.getComBus(2);
			final SerialComBus three = rs485.getComBus(3);
			final SerialComBus multiFour = ((CanModuleMultiRS) modules.getModule(3)).getComBus(4);

			// The settings reach the module, which answers them.
			one.setComSettings(BitRate.B19200, DataBits.EIGHT, Parity.ODD, StopBits.ONE, Duplex.HALF);
			// The out::toString supplier puts the whole captured output into the failure message.
			assertTrue(out.toString().contains("Module 2: FNS->MOD_02.1 PCMD serial settings: 19200 bit/s, 8 data bits, parity ODD, stop bits ONE, HALF duplex\n"), out::toString);

			// Bytes split over many frames arrive whole and in order on the paired port only.
			final byte[] sent = new byte[1000];
			for (int i = 0; i < sent.length; i++)
			{
				// Multiples of 7 make neighbouring bytes differ, so a lost or swapped byte changes
				// the content; the first ten bytes are 00 07 0E up to 3F, as the dump check
				// expects.
				sent[i] = (byte) (i * 7);
			}
			one.write(sent, 0, 500);
			one.write(sent, 500, 500);
			final byte[] got = new byte[sent.length];
			int count = 0;
			// Each read returns what arrived within 2000 ms; a result of 0 means the transfer
			// stalled, and the assertion reports how many bytes had come in.
			while (count < got.length)
			{
				final int size = two.read(got, count, got.length - count, 2000);
				assertTrue(size > 0, "only " + count + " bytes arrived");
				count += size;
			}
			assertArrayEquals(sent, got);
			// Port 3 is wired to port 4, not to port 1, so nothing arrives there and the array
			// read returns 0.
			assertEquals(0, three.read(new byte[8], 100));
			// The single-byte read returns -2 when its timer runs out.
			assertEquals(-2, multiFour.read(new Timer(100)));

			// Bytes put on a line through the rack arrive on that port; cleared ones are gone.
			rack.input("2 3 fe 01");
			// The first byte put on the line, 0xFE, is read on port 3 of module 2.
			assertEquals(0xFE, three.read(new Timer(2000)));
			// Clearing drops the byte left behind, so the next read times out with -2.
			three.clearReceiveBuffer();
			assertEquals(-2, three.read(new Timer(100)));

			// The bus is reserved for one thread at a time.
			final Thread holder = new Thread(two::reserveBus);
			holder.start();
			holder.join();
			final long start = System.currentTimeMillis();
			assertThrows(TimeoutException.class, () -> two.reserveBus(200));
			assertTrue(System.currentTimeMillis() - start >= 200);

			// SerialTest's receiver reads the tokens written on port 3 from port 4, whole and in order.
			final Class<?> receiverClass = Class.forName("se.obvano.jfs.sandbox.FuelNetBridgeTest.SerialTest$Receiver");
			final Constructor<?> newReceiver = receiverClass.getDeclaredConstructor(SerialComBus.class);
			newReceiver.setAccessible(true);
			final Object receiver = newReceiver.newInstance(multiFour);
			final Method startReceiver = receiverClass.getMethod("start");
			startReceiver.setAccessible(true);
			startReceiver.invoke(receiver);
			final SerialComBus multiThree = ((CanModuleMultiRS) modules.getModule(3)).getComBus(3);
			for (int i = 0; i < 3000; i++)
			{
				// Each token is five ASCII digits, from 00000 to 02999, which makes 15000 bytes in
				// all.
				multiThree.write(String.format("%05d", i).getBytes(StandardCharsets.UTF_8));
			}
			Thread.sleep(500);
			final Method stopReceiver = receiverClass.getMethod("stop");
			stopReceiver.setAccessible(true);
			stopReceiver.invoke(receiver);
			// Waits up to 60 times 50 ms, that is 3 s, for the receiver thread to report its exit.
			for (int i = 0; i < 60 && !out.toString().contains("Read thread exited"); i++)
			{
				Thread.sleep(50);
			}
			assertTrue(out.toString().contains("Read thread exited with 3000 tokens read\n"), out::toString);
			assertFalse(out.toString().contains("Invalid token"), out::toString);

			// The com dump names the protocol the bus was handed out for and holds its traffic.
			one.writeComDump(CDLReason.ZERO_FILL);
			final File[] files = dumps.toFile().listFiles();
			// Only one dump exists at this point, the one just written.
			assertEquals(1, files.length);
			final String dump = Files.readString(files[0].toPath());
			// The header names the bus as MOD02-1 with its type GENERIC_SERIAL and the protocol
			// DART under which it was handed out.
			assertTrue(dump.startsWith("# Com dump of bus MOD02-1 (GENERIC_SERIAL), protocol DART, reason ZERO_FILL\n# Settings: 19200 bit/s"), dump);
			assertTrue(dump.contains(" TX 00 07 0E 15 1C 23 2A 31 38 3F"), dump);

			// Without the module nothing is confirmed, and the bus writes a com dump.
			rack.close();
			Thread.sleep(400);
			// With the rack gone the settings are never confirmed and the call throws IOException.
			assertThrows(IOException.class, () -> one.setComSettings(BitRate.B9600, DataBits.EIGHT, Parity.NONE, StopBits.ONE, Duplex.FULL));
			// The first dump is filtered out, so only the dump written on the timeout is counted.
			final File[] timeout = dumps.toFile().listFiles((d, name) -> !name.equals(files[0].getName()));
			assertEquals(1, timeout.length);
			assertTrue(Files.readString(timeout[0].toPath()).contains("protocol DART, reason TIMEOUT\n"));
		}
		finally
		{
			System.setOut(stdout);
			rack.close();
		}
	}
}
