/*
 * Runs ComBusDataTransferTestClient over a pseudo-terminal pair made by socat, with a thread at
 * the far end that sends a 100-byte block back with byte 3 changed and its last 10 bytes left out,
 * then compares the client's printed report word for word. System.out is swapped for a buffer only
 * around the client run and restored in finally, where socat is also ended.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import jssc.SerialPort;

import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.JSSCSerialComBus;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.text.Text;

/** The echo client on one end of a socat pty pair; at the other end a faulty echo. */
class ComBusDataTransferTestClientTest
{
	@Test
	@Timeout(20)
	void echoClientReportsEachDifferentByteAndTheBytesThatDidNotComeBack(@TempDir final Path dir) throws Exception
	{
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("a"), "pty,raw,echo=0,link=" + dir.resolve("b")).start();
		// Waits up to 50 times 50 ms for socat to create the link to the far end.
		for (int i = 0; i < 50 && !Files.exists(dir.resolve("b")); i++)
		{
			Thread.sleep(50);
		}
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		final byte[] block = new byte[100];
		// Both buses are closed by try-with-resources before the printed report is compared.
		try (SerialComBus a = new JSSCSerialComBus("A", CDLProtocol.UNDEFINED, new SerialPort(dir.resolve("a").toString()), 4096, 256, new File("."), 0);
			 SerialComBus b = new JSSCSerialComBus("B", CDLProtocol.UNDEFINED, new SerialPort(dir.resolve("b").toString()), 4096, 256, new File("."), 0))
		{
			// Sends the block back with byte 3 changed and without its last 10 bytes.
			final Thread faultyEcho = new Thread(() ->
			{
				try
				{
					// Reads until all 100 bytes are in; each read waits up to 5 s.
					for (int got = 0; got < block.length; )
					{
						got += b.read(block, got, block.length - got, 5_000);
					}
					final byte[] echo = block.clone();
					// XOR with 0x10 flips one bit, so byte 3 always differs, and the expected text
					// applies the same XOR.
					echo[3] ^= 0x10;
					b.write(echo, 0, 90);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
			faultyEcho.start();
			System.setOut(new PrintStream(printed, true));
			ComBusDataTransferTestClient.start(a, BitRate.B38400, 1);
			// Waits for the echo thread so that block holds the received bytes before the output
			// is checked.
			faultyEcho.join();
		}
		finally
		{
			System.setOut(out);
			socat.destroy();
			socat.waitFor(2, TimeUnit.SECONDS);
		}
		// The expected hex is taken from block, which the echo thread filled with what the client
		// sent, so the test does not need to know the client's data.
		assertEquals("A round 1: byte 3 sent " + Text.byteToHex(block[3]) + ", got " + Text.byteToHex(block[3] ^ 0x10) + "\n"
			+ "A round 1: 10 of 100 bytes did not come back\n"
			+ "A: 1 rounds, 100 bytes sent, 90 came back, 1 of them different\n", printed.toString());
	}
}
