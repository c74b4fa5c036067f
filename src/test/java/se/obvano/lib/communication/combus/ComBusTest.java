/*
 * Exercises ComBus through LoopBus, whose send hands the bytes straight to received, so every
 * write becomes data to read without a line. The tests cover nested per-thread reservation with
 * timeouts, timed reads and the 8-byte receive limit, and com dumps kept to a set number. They
 * also cover the two TCP/IP buses: a server that serves one client at a time, and a client that
 * reads until its connection ends. Each bus takes a dump folder and dump count, and with a count
 * of 0 no dump is written.
 */
package se.obvano.lib.communication.combus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obvano.lib.Timer;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.file.cdl.CDLReason;

class ComBusTest
{
	/** A bus whose line loops back: what is written is received. */
	private static final class LoopBus extends ComBus
	{
		LoopBus(final File dumpFolder, final int dumpCount)
		{
			// The 8 is the receive buffer size, which the read test checks when ten written bytes
			// leave eight.
			super("Loop", ComBusType.GENERIC_SERIAL, CDLProtocol.DART, 8, dumpFolder, dumpCount);
		}

		@Override
		protected void send(final byte[] data, final int offset, final int length)
		{
			// Passing the written range to received makes each write readable from the same bus.
			received(data, offset, length);
		}
	}

	@TempDir
	Path dir;

	@Test
	void reservationIsExclusivePerThreadNestsAndTimesOut() throws Exception
	{
		final ComBus bus = new LoopBus(dir.toFile(), 0);
		assertTrue(bus.reserveBus());
		// The same thread asks again, so the call returns at once instead of timing out, and the
		// main thread now holds the bus twice.
		bus.reserveBus(10);
		final AtomicReference<Object> other = new AtomicReference<>();
		// The outcome goes into other: the string "reserved" on success, or the milliseconds
		// waited on TimeoutException. The main thread checks it after join.
		final Runnable tryReserve = () -> {
			final long start = System.currentTimeMillis();
			try
			{
				bus.reserveBus(150);
				other.set("reserved");
				bus.releaseBus();
			}
			catch (TimeoutException e)
			{
				other.set(System.currentTimeMillis() - start);
			}
		};
		final Thread first = new Thread(() -> {
			// This release comes from a thread that holds nothing.
			bus.releaseBus(); // holds nothing: must not free the main thread's reservation
			tryReserve.run();
		});
		first.start();
		first.join();
		// The 140 ms floor allows for timer granularity while still showing that the wait lasted
		// about the full 150 ms.
		assertTrue(other.get() instanceof Long && (Long) other.get() >= 140, "timed out after 150 ms: " + other.get());

		bus.releaseBus(); // one of two holds
		final Thread second = new Thread(tryReserve);
		second.start();
		second.join();
		// With one hold left the bus still belongs to the main thread, so the second thread also
		// times out.
		assertTrue(other.get() instanceof Long, "still held once: " + other.get());

		bus.releaseBus();
		final Thread third = new Thread(tryReserve);
		third.start();
		third.join();
		// With both holds released, the third thread gets the bus and releases it again.
		assertEquals("reserved", other.get());
	}

	@Test
	void readsWaitAtMostTheTimeoutAndReturnWhatIsThere() throws Exception
	{
		final ComBus bus = new LoopBus(dir.toFile(), 0);
		final byte[] buffer = new byte[20];
		long start = System.currentTimeMillis();
		// With nothing received, the buffer read waits the whole 100 ms and returns 0 bytes.
		assertEquals(0, bus.read(buffer, 100));
		assertTrue(System.currentTimeMillis() - start >= 95);
		start = System.currentTimeMillis();
		// The single-byte read returns -2 on timeout, where the buffer read returns 0, and -1
		// means a closed bus, as the end of this test shows.
		assertEquals(-2, bus.read(new Timer(80)));
		assertTrue(System.currentTimeMillis() - start >= 75);

		// A reader waiting gets the bytes as soon as they come, not at the end of its timeout.
		new Thread(() -> {
			try
			{
				Thread.sleep(50);
				bus.write(new byte[] {(byte) 0xFF, 2, 3});
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}).start();
		start = System.currentTimeMillis();
		// 0xFF comes back as 255, so the single-byte read returns bytes unsigned, keeping -1 and
		// -2 free for end and timeout.
		assertEquals(255, bus.read(new Timer(5000)));
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Offset 5 and length 1 store the next byte at buffer[5] and read no more than one.
		assertEquals(1, bus.read(buffer, 5, 1, 100));
		assertEquals(2, buffer[5]);
		assertEquals(1, bus.read(buffer, 100));
		assertEquals(3, buffer[0]);

		// The receive buffer holds 8 bytes; the rest is dropped.
		bus.write("0123456789".getBytes());
		// Ten bytes written into the 8-byte buffer leave 0 to 7, and 8 and 9 are never read.
		assertEquals(8, bus.read(buffer, 100));
		assertEquals("01234567", new String(buffer, 0, 8));

		bus.write(new byte[] {1, 2});
		// clearReceiveBuffer drops bytes that were received but not yet read.
		bus.clearReceiveBuffer();
		assertEquals(0, bus.read(buffer, 10));

		bus.write(new byte[] {9});
		bus.close();
		// After close, bytes already received are still delivered, and only then does read report
		// -1.
		assertEquals(1, bus.read(buffer, 10));
		assertEquals(-1, bus.read(buffer, 10));
		assertEquals(-1, bus.read(new Timer(10)));
	}

	@Test
	void comDumpWritesRecentTrafficAndKeepsItsNumberOfDumps() throws Exception
	{
		// A dump count of 2 keeps at most two dump files in the dumps subfolder.
		final ComBus bus = new LoopBus(new File(dir.toFile(), "dumps"), 2);
		bus.write(new byte[] {0x01, 0x20, (byte) 0xFA});
		// Three dumps against a cap of two must leave exactly two files.
		for (int i = 0; i < 3; i++)
		{
			bus.writeComDump(CDLReason.ZERO_FILL);
		}
		final File[] dumps = new File(dir.toFile(), "dumps").listFiles();
		assertEquals(2, dumps.length);
		Arrays.sort(dumps);
		// A name is the bus name, a timestamp down to milliseconds and a three-digit sequence
		// number, ending in .cdl.
		assertTrue(dumps[1].getName().matches("Loop-\\d{8}-\\d{6}-\\d{3}-002\\.cdl"), dumps[1].getName());
		final String dump = Files.readString(dumps[1].toPath());
		assertTrue(dump.startsWith("# Com dump of bus Loop (GENERIC_SERIAL), protocol DART, reason ZERO_FILL"), dump);
		// The looped bytes appear once as TX and once as RX because LoopBus turns each write into
		// received data, and the RX line ends the dump.
		assertTrue(dump.matches("(?s).* TX 01 20 FA\n.* RX 01 20 FA\n"), dump);

		final File none = new File(dir.toFile(), "none");
		// With a count of 0 nothing is written, and the folder is not even created.
		new LoopBus(none, 0).writeComDump(CDLReason.ZERO_FILL);
		assertFalse(none.exists());
	}

	@Test
	void singleConnectionServerServesOneClientThenTheNext() throws Exception
	{
		// Port 0 lets the system choose a free port, which getLocalPort gives to the clients.
		try (TCPIPSingleConnectionComBusServer server = new TCPIPSingleConnectionComBusServer("Srv", 0,
				ComBusType.GENERIC_SERIAL, CDLProtocol.UNDEFINED, 1, dir.toFile(), 0))
		{
			// Writing before any client is connected throws IOException.
			assertThrows(IOException.class, () -> server.write(new byte[] {1}));
			final byte[] buffer = new byte[10];
			// Both clients connect at once, but only the first is served.
			try (Socket first = new Socket("127.0.0.1", server.getLocalPort());
				 Socket second = new Socket("127.0.0.1", server.getLocalPort()))
			{
				first.getOutputStream().write('a');
				second.getOutputStream().write('b');
				assertEquals(1, server.read(buffer, 2000));
				assertEquals('a', buffer[0]);
				// The byte from the second socket is not read while the first connection is open.
				assertEquals(0, server.read(buffer, 200));

				first.close();
				// Closing the first connection lets the server take the second, and the byte that
				// client sent earlier is delivered then.
				assertEquals(1, server.read(buffer, 2000));
				assertEquals('b', buffer[0]);
				// Writes go to the client currently being served, which is now the second.
				server.write("ok".getBytes());
				final InputStream in = second.getInputStream();
				assertEquals('o', in.read());
				assertEquals('k', in.read());
			}
		}
	}

	@Test
	void clientReadsToTheEndOfTheConnection() throws Exception
	{
		try (TCPIPSingleConnectionComBusServer server = new TCPIPSingleConnectionComBusServer("Srv", 0,
				ComBusType.GENERIC_SERIAL, CDLProtocol.UNDEFINED, 1, dir.toFile(), 0);
			 TCPIPClientComBus client = new TCPIPClientComBus("Cli", CDLProtocol.UNDEFINED, "127.0.0.1",
					 server.getLocalPort(), TCPPerformance.MAX_THROUGHPUT, 1, dir.toFile(), 0))
		{
			final byte[] buffer = new byte[10];
			client.write("ping".getBytes());
			assertEquals(4, server.read(buffer, 2000));
			server.write("pong".getBytes());
			// Closing the server ends the connection after pong was sent. The client still reads
			// those four bytes, and only its next read returns -1.
			server.close();
			assertEquals(4, client.read(buffer, 2000));
			assertEquals("pong", new String(buffer, 0, 4));
			assertEquals(-1, client.read(buffer, 2000));
		}
	}

	@Test
	void bitRateFromBps()
	{
		// getFromBps accepts only a listed rate exactly, so 19201 throws instead of matching
		// 19200.
		assertEquals(BitRate.B19200, BitRate.getFromBps(19200));
		assertThrows(IllegalArgumentException.class, () -> BitRate.getFromBps(19201));
	}
}
