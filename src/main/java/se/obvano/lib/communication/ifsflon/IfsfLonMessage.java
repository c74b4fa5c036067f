package se.obvano.lib.communication.ifsflon;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.ifsflon.db.IfsfLonDbAddress;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbEntry;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbEntrySet;
import se.obvano.lib.text.Text;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * An IFSF message as it travels in the data of a LON message: recipient subnet and node (LNAR),
 * originator subnet and node (LNAO), message code (IFSF_MC), block byte (0x80: the last and only
 * block), message status (M_St: the type in bits 5-7, the token in bits 0-4), the length of the rest
 * (M_Lg, 2 bytes, high first), the database address length (DB_Ad_Lg) and address (DB_Ad), then the
 * data: for a read the data ids, for an answer, a write and the unsolicited kinds id, length and
 * value of each element, for an acknowledge the code and id / reason pairs. In a LON frame
 * ({@code Lon}) these bytes start at byte 4, so the message code is byte 8 and the address length
 * byte 13.
 */
public final class IfsfLonMessage
{
	/** The block byte of a message sent in one block. */
	public static final int LAST_BLOCK = 0x80;
	/** The bytes before the database address. */
	private static final int HEADER = 10;

	/**
	 * The kind of a message (the top three bits of M_St).
	 */
	public enum Type
	{
		READ(0),
		ANSWER(1),
		WRITE(2),
		UNSOLICITED_ACK(3),
		UNSOLICITED(4),
		ACK(7);

		private final int bits;

		Type(final int bits)
		{
			this.bits = bits;
		}

		static @NotNull Type getByStatus(final int status) throws InvalidArgumentException
		{
			for (final Type type : values())
			{
				if (type.bits == status >> 5)
				{
					return type;
				}
			}
			throw new InvalidArgumentException("No IFSF message type in status " + Text.toHex(status));
		}
	}

	private final @NotNull IfsfLonNodeAddress recipient;
	private final @NotNull IfsfLonNodeAddress originator;
	private final @NotNull IfsfLonMsgCode msgCode;
	private final @NotNull Type type;
	private final int token;
	private final @NotNull IfsfLonDbAddress dbAddress;
	private final @NotNull byte[] data;

	/**
	 * @param token 0-31, pairs an answer with its request
	 */
	public IfsfLonMessage(final @NotNull IfsfLonNodeAddress recipient, final @NotNull IfsfLonNodeAddress originator, final @NotNull IfsfLonMsgCode msgCode,
			final @NotNull Type type, final int token, final @NotNull IfsfLonDbAddress dbAddress, final @NotNull byte[] data)
	{
		this.recipient = recipient;
		this.originator = originator;
		this.msgCode = msgCode;
		this.type = type;
		this.token = token & 0x1F;
		this.dbAddress = dbAddress;
		this.data = data.clone();
	}

	/**
	 * Reads a message from the bytes.
	 *
	 * @throws InvalidArgumentException when the bytes are no complete single-block IFSF message
	 */
	public static @NotNull IfsfLonMessage parse(final @NotNull byte[] bytes) throws InvalidArgumentException
	{
		if (bytes.length < HEADER)
		{
			throw new InvalidArgumentException("Too short for an IFSF message: " + Text.bytesToHex(bytes));
		}
		final IfsfLonMsgCode code = IfsfLonMsgCode.getByCode(bytes[4] & 0xFF);
		if (code == null)
		{
			throw new InvalidArgumentException("Unknown IFSF message code: " + Text.bytesToHex(bytes));
		}
		if ((bytes[5] & 0xFF) != LAST_BLOCK)
		{
			throw new InvalidArgumentException("IFSF message in blocks: " + Text.bytesToHex(bytes));
		}
		final int length = (bytes[7] & 0xFF) << 8 | bytes[8] & 0xFF;
		final int addressLength = bytes[9] & 0xFF;
		if (length != bytes.length - 9 || addressLength > 8 || HEADER + addressLength > bytes.length)
		{
			throw new InvalidArgumentException("Wrong IFSF message length: " + Text.bytesToHex(bytes));
		}
		final int[] address = new int[addressLength];
		for (int i = 0; i < addressLength; i++)
		{
			address[i] = bytes[HEADER + i] & 0xFF;
		}
		final byte[] data = new byte[bytes.length - HEADER - addressLength];
		System.arraycopy(bytes, HEADER + addressLength, data, 0, data.length);
		return new IfsfLonMessage(new IfsfLonNodeAddress(bytes[0] & 0xFF, bytes[1] & 0xFF), new IfsfLonNodeAddress(bytes[2] & 0xFF, bytes[3] & 0xFF), code,
				Type.getByStatus(bytes[6] & 0xFF), bytes[6], new IfsfLonDbAddress(address), data);
	}

	public @NotNull byte[] getAsBytes()
	{
		final byte[] address = dbAddress.getAsBytes();
		final int length = 1 + address.length + data.length;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(recipient.getSubnet());
		out.write(recipient.getNode());
		out.write(originator.getSubnet());
		out.write(originator.getNode());
		out.write(msgCode.getCode());
		out.write(LAST_BLOCK);
		out.write(type.bits << 5 | token);
		out.write(length >> 8);
		out.write(length);
		out.write(address.length);
		out.writeBytes(address);
		out.writeBytes(data);
		return out.toByteArray();
	}

	public @NotNull IfsfLonNodeAddress getRecipient()
	{
		return recipient;
	}

	public @NotNull IfsfLonNodeAddress getOriginator()
	{
		return originator;
	}

	public @NotNull IfsfLonMsgCode getMsgCode()
	{
		return msgCode;
	}

	public @NotNull Type getType()
	{
		return type;
	}

	public int getToken()
	{
		return token;
	}

	public @NotNull IfsfLonDbAddress getDbAddress()
	{
		return dbAddress;
	}

	public @NotNull byte[] getData()
	{
		return data.clone();
	}

	/**
	 * Returns the elements of an answer, write or unsolicited message: id, length, value each.
	 *
	 * @throws InvalidArgumentException when an element runs past the end of the data
	 */
	public @NotNull IfsfLonDbEntrySet getEntries() throws InvalidArgumentException
	{
		final IfsfLonDbEntrySet entries = new IfsfLonDbEntrySet();
		int i = 0;
		while (i < data.length)
		{
			if (i + 2 > data.length || i + 2 + (data[i + 1] & 0xFF) > data.length)
			{
				throw new InvalidArgumentException("IFSF data element cut short: " + Text.bytesToHex(data));
			}
			final byte[] value = new byte[data[i + 1] & 0xFF];
			System.arraycopy(data, i + 2, value, 0, value.length);
			entries.add(dbAddress, new IfsfLonDbEntry(data[i] & 0xFF, value));
			i += 2 + value.length;
		}
		return entries;
	}

	@Override
	public String toString()
	{
		return type + " " + msgCode + " " + originator + "->" + recipient + " token " + token + " ADDR:(" + dbAddress + ") [" + Text.bytesToHex(data) + "]";
	}
}
