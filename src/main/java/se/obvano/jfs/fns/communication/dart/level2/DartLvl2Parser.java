package se.obvano.jfs.fns.communication.dart.level2;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.integrity.CheckSum16Type;
import se.obvano.lib.integrity.Checksum16;

/**
 * Reads DART level 2 frames one byte at a time. A frame ends at an SF that no DLE stands before;
 * a frame with a wrong CRC or no ETX is dropped.
 */
public final class DartLvl2Parser
{
	private static final Logging LOGGING = Logging.getInstance(DartLvl2Parser.class.getName());

	private byte[]	frame	= new byte[64];
	private int		length;

	/**
	 * Takes the next byte off the line and returns the frame it completes, or null.
	 *
	 * @param fuelPointId the fuel point the bytes come from, -1 when unknown
	 */
	public @Nullable DartLvl2Message parse(final int fuelPointId, final byte value)
	{
		if (value == DartLvl2Message.SF)
		{
			if (length > 0 && frame[length - 1] == DartLvl2Message.DLE)
			{
				// DLE SF is an SF inside the frame.
				frame[length - 1] = value;
				return null;
			}
			final byte[] bytes = Arrays.copyOf(frame, length);
			length = 0;
			return decode(fuelPointId, bytes);
		}
		if (length == frame.length)
		{
			frame = Arrays.copyOf(frame, length * 2);
		}
		frame[length++] = value;
		return null;
	}

	private static @Nullable DartLvl2Message decode(final int fuelPointId, final @NotNull byte[] bytes)
	{
		if (bytes.length == 2)
		{
			return DartLvl2Message.create(fuelPointId, bytes[0], bytes[1], new byte[0]);
		}
		if (bytes.length < 5 || bytes[bytes.length - 1] != DartLvl2Message.ETX)
		{
			if (bytes.length > 0)
			{
				LOGGING.warning("Dropped a frame without ETX: " + Logging.bytesToHex(bytes), "parse()");
			}
			return null;
		}
		final Checksum16 crc = Checksum16.getInstance(CheckSum16Type.CRC16);
		crc.calculateChecksum(Arrays.copyOf(bytes, bytes.length - 3));
		if (crc.getLowChecksum() != bytes[bytes.length - 3] || crc.getHighChecksum() != bytes[bytes.length - 2])
		{
			LOGGING.warning("Dropped a frame with a bad CRC: " + Logging.bytesToHex(bytes), "parse()");
			return null;
		}
		return DartLvl2Message.create(fuelPointId, bytes[0], bytes[1], Arrays.copyOfRange(bytes, 2, bytes.length - 3));
	}
}
