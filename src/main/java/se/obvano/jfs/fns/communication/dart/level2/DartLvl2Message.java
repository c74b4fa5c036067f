package se.obvano.jfs.fns.communication.dart.level2;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.jfs.fns.communication.dart.level3.master.DartEotMsg;
import se.obvano.jfs.fns.communication.dart.level3.master.DartPollMsg;
import se.obvano.lib.integrity.CheckSum16Type;
import se.obvano.lib.integrity.Checksum16;

/**
 * A DART level 2 frame: address, control byte (kind in the high nibble, block number in the low
 * one) and, for data frames, the level 3 bytes. On the line DATA and EOT frames end with the
 * CRC-16 (low byte first), ETX and SF; POLL, ACK, NAK and ACKPOLL are just address, control, SF.
 * An SF (0xFA) before the ETX is sent as DLE (0x10) SF.
 */
public class DartLvl2Message implements FuelPointMessage
{
	public static final int	POLL	= 0x20;
	public static final int	DATA	= 0x30;
	public static final int	NAK		= 0x50;
	public static final int	EOT		= 0x70;
	public static final int	ACK		= 0xC0;
	public static final int	ACKPOLL	= 0xE0;

	static final byte	ETX	= 0x03;
	static final byte	SF	= (byte) 0xFA;
	static final byte	DLE	= 0x10;

	private final int				fuelPointId;
	private final byte				address;
	private final byte				control;
	private final @NotNull byte[]	data;

	/**
	 * @param fuelPointId the fuel point the frame belongs to, -1 when unknown
	 */
	protected DartLvl2Message(final int fuelPointId, final byte address, final int control, final @NotNull byte[] data)
	{
		this.fuelPointId = fuelPointId;
		this.address = address;
		this.control = (byte) control;
		this.data = data.clone();
	}

	/**
	 * Returns the frame of the given address and control byte as the class of its kind.
	 */
	public static @NotNull DartLvl2Message create(final int fuelPointId, final byte address, final int control, final @NotNull byte[] data)
	{
		switch (control & 0xF0)
		{
			case DATA:
				return new DartLvl2DataMessage(fuelPointId, address, control & 0x0F, data);
			case EOT:
				return new DartEotMsg(fuelPointId, address, control & 0x0F);
			case POLL:
				return DartPollMsg.create((byte) fuelPointId, address);
			default:
				return new DartLvl2Message(fuelPointId, address, control, data);
		}
	}

	public byte getAddress()
	{
		return address;
	}

	/**
	 * The kind of frame: POLL, DATA, NAK, EOT, ACK or ACKPOLL.
	 */
	public int getKind()
	{
		return control & 0xF0;
	}

	public int getBlockNumber()
	{
		return control & 0x0F;
	}

	public @NotNull byte[] getData()
	{
		return data.clone();
	}

	@Override
	public @NotNull byte[] getAsBytes()
	{
		final ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length + 8);
		frame.write(address);
		frame.write(control);
		if (getKind() == DATA || getKind() == EOT)
		{
			final byte[] covered = new byte[data.length + 2];
			covered[0] = address;
			covered[1] = control;
			System.arraycopy(data, 0, covered, 2, data.length);
			final Checksum16 crc = Checksum16.getInstance(CheckSum16Type.CRC16);
			crc.calculateChecksum(covered);
			for (int i = 2; i < covered.length; i++)
			{
				writeStuffed(frame, covered[i]);
			}
			writeStuffed(frame, crc.getLowChecksum());
			writeStuffed(frame, crc.getHighChecksum());
			frame.write(ETX);
		}
		frame.write(SF);
		return frame.toByteArray();
	}

	private static void writeStuffed(final @NotNull ByteArrayOutputStream frame, final byte value)
	{
		if (value == SF)
		{
			frame.write(DLE);
		}
		frame.write(value);
	}

	@Override
	public String toString()
	{
		final String kind;
		switch (getKind())
		{
			case POLL: kind = "POLL"; break;
			case DATA: kind = "DATA"; break;
			case NAK: kind = "NAK"; break;
			case EOT: kind = "EOT"; break;
			case ACK: kind = "ACK"; break;
			case ACKPOLL: kind = "ACKPOLL"; break;
			default: kind = "CTRL 0x" + Integer.toHexString(getKind());
		}
		return (fuelPointId >= 0 ? "FP" + fuelPointId + ' ' : "") + kind + " adr 0x" + Integer.toHexString(address & 0xFF)
				+ (getKind() == POLL ? "" : " #" + getBlockNumber());
	}
}
