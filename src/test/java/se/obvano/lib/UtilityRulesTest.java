/*
 * Checks small shared helpers against fixed values. It covers hex, binary and BCD text from Text
 * and Numbers, and RDOS hour-and-tick times turned into epoch milliseconds. It also covers CRC16
 * and Fletcher-16 results with their low and high bytes, and log levels set per logger or for all
 * loggers. Only the logging test touches process-wide state, the root JUL logger and every Logging
 * level, and it puts both back in its finally block.
 */
package se.obvano.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.integrity.CheckSum16Type;
import se.obvano.lib.integrity.Checksum16;
import se.obvano.lib.rdos.RDosTime;
import se.obvano.lib.text.Numbers;
import se.obvano.lib.text.Text;

class UtilityRulesTest
{
	@Test
	void hexAndBcdFormatting()
	{
		// 0xAB needs the cast because it does not fit a signed byte, yet it still prints as AB, so
		// the hex output treats bytes as unsigned.
		final byte[] data = {0x01, (byte) 0xAB, 0x7F};
		assertEquals("01 AB 7F", Text.bytesToHex(data));
		// A one-element false flag array gives the bytes with no separator, where the plain call
		// puts spaces between them.
		assertEquals("01AB7F", Text.bytesToHex(data, new boolean[]{false}));
		// Offset 1 and length 2 pick AB and 7F, and the trailing true keeps the space separator.
		assertEquals("AB 7F", Text.bytesToHex(data, 1, 2, true));
		assertEquals("01 AB 7F", Logging.bytesToHex(data));
		assertEquals("0x45", Text.toHex(0x45));
		// unsignedByte keeps only the low eight bits, so 0x1FF becomes 0xFF and prints as FF.
		assertEquals("FF", Text.byteToHex(Utils.unsignedByte(0x1FF)));
		// (byte) 200 is -56 as a signed byte, and unsignedByte gives it back as 200.
		assertEquals(200, Utils.unsignedByte((byte) 200));
		assertEquals("10100101", Text.byteToBinary((byte) 0xA5));

		final byte[] bcd = new byte[6];
		// 999.00 goes right-aligned into the 4 bytes from index 1, two digits a byte, with its two
		// decimals kept as digits. 99900 padded to eight digits is 00099900, so bytes 1 to 4
		// become 00 09 99 00 and bytes 0 and 5 stay zero.
		Numbers.toRightAlignedBCD(new BigDecimal("999.00"), bcd, 1, 4);
		assertEquals("00 00 09 99 00 00", Text.bytesToHex(bcd));
		// 123456 needs three bytes but only two are given, and the result keeps the low four
		// digits 3456 without throwing.
		Numbers.toRightAlignedBCD(new BigDecimal("123456"), bcd, 0, 2);
		assertEquals("34 56", Text.bytesToHex(bcd, 0, 2, true));
	}

	@Test
	void rdosTimeCountsHoursFromYearOneAndTicksWithinTheHour()
	{
		// 719,162 days lie between 0001-01-01 and 1970-01-01.
		final long hours1970 = 719_162L * 24;
		// The expected value uses the system default zone, so RdosToTimestamp reads the RDOS hour
		// as local time, and the test passes in any zone.
		final long epoch = LocalDateTime.of(1970, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals(epoch, RDosTime.RdosToTimestamp(hours1970, 0));
		// The words come sign-extended from getInt(): 3599 s of ticks is negative as an int.
		final int lastSecond = (int) (3599L * RDosTime.TICKS_PER_SECOND);
		// The expected time shows that the negative tick word is read as unsigned. It is one hour
		// past 1970 plus 3 599 000 ms.
		assertEquals(epoch + 3_600_000L + 3_599_000L, RDosTime.RdosToTimestamp(hours1970 + 1, lastSecond));
		// A quarter of TICKS_PER_SECOND gives 250 ms, so ticks scale in proportion to a second.
		assertEquals(epoch + 250, RDosTime.RdosToTimestamp(hours1970, RDosTime.TICKS_PER_SECOND / 4));
	}

	@Test
	void checksums()
	{
		// DART frames of trash/DartDriverTest01: the CRC follows the data, low byte first.
		final Checksum16 crc = Checksum16.getInstance(CheckSum16Type.CRC16);
		// calculateChecksum keeps its result in the instance, so the low and high getters return
		// the bytes of the most recent call.
		crc.calculateChecksum(new byte[]{80, 51, 3, 4, 0, 0, 0, 2, 3, 4, 0, 0, 0, 18});
		assertEquals(87, crc.getLowChecksum());
		assertEquals(105, crc.getHighChecksum());
		crc.calculateChecksum(new byte[]{80, 48, 1, 1, 0});
		// The getters return signed bytes, so 159 is compared as (byte) 159, which is -97.
		assertEquals((byte) 159, crc.getLowChecksum());
		assertEquals(92, crc.getHighChecksum());

		final Checksum16 fletcher = Checksum16.getInstance(CheckSum16Type.FLETCHER_16);
		// The 16-bit Fletcher result carries the second sum in its high byte, so 0xC8F0 splits
		// into low F0 and high C8.
		assertEquals(0xC8F0, fletcher.calculateChecksum("abcde".getBytes(StandardCharsets.US_ASCII)));
		assertEquals((byte) 0xF0, fletcher.getLowChecksum());
		assertEquals((byte) 0xC8, fletcher.getHighChecksum());
		// Reusing the instance gives a fresh result for the longer input, with no sum carried over
		// from the previous call.
		assertEquals(0x2057, fletcher.calculateChecksum("abcdef".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void logLevelsPerLoggerAndForAll()
	{
		// Resetting to console-only logging at INFO keeps levels left by other tests from changing
		// which records arrive.
		Logging.setupConsoleOnly(LogLevel.INFO);
		final List<String> seen = new ArrayList<>();
		// The handler records the level and message of each record. Logging's debug arrives as
		// FINE and error as SEVERE, as the expected list shows.
		final Handler capture = new Handler()
		{
			@Override
			public void publish(final LogRecord record)
			{
				seen.add(record.getLevel() + " " + record.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		// A handler on the root JUL logger sees records from both test loggers through the normal
		// parent chain.
		Logger.getLogger("").addHandler(capture);
		try
		{
			final Logging one = Logging.getInstance("levels.one");
			final Logging two = Logging.getInstance("levels.two");
			one.debug("hidden", "t()");
			one.info("shown", "t()");
			// setLogLevel changes only the named logger, so levels.two stays at INFO and drops its
			// debug.
			Logging.setLogLevel("levels.one", LogLevel.DEBUG);
			one.debug("now shown", "t()");
			two.debug("still hidden", "t()");
			// setAllLogLevels overrides the DEBUG set just before, so info from levels.one is
			// dropped and only the error passes.
			Logging.setAllLogLevels(LogLevel.WARNING);
			one.info("hidden again", "t()");
			two.error("error", "t()");
			assertEquals(List.of("INFO shown", "FINE now shown", "SEVERE error"), seen);
		}
		finally
		{
			// Removing the handler and going back to INFO keep later tests from being captured
			// here or running at WARNING.
			Logger.getLogger("").removeHandler(capture);
			Logging.setAllLogLevels(LogLevel.INFO);
		}
	}
}
