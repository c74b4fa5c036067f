/*
 * Maps each CoFlex variable type to its one-byte wire id and does its value encoding. A caller's
 * value passes through normalize once, which checks it and converts it to a Boolean, String or
 * Long. write then encodes that form, and read decodes the bytes back into the same form. getById
 * turns an unknown id from the wire into an IOException.
 */
package se.obvano.lib.communication.tapnet.client.coflex.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.tapnet.client.coflex.constant.CoFlexAppType;

/**
 * The data types of CoFlex variables, each with its wire id and its binary encoding (big endian).
 */
public enum CoFlexDataTypeId
{
	BOOLEAN(1),
	UNSIGNED_16(2),
	UNSIGNED_32(3),
	SIGNED_32(4),
	STRING_16(5);

	private final int id;

	CoFlexDataTypeId(final int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public static @NotNull CoFlexDataTypeId getById(final int id) throws IOException
	{
		for (final CoFlexDataTypeId type : values())
		{
			if (type.id == id)
			{
				return type;
			}
		}
		throw new IOException("Unknown CoFlex data type " + id);
	}

	/**
	 * Returns the value as this type holds it: Boolean, String, or a Long for the numbers (an app
	 * type stands for its id). Throws IllegalArgumentException for a value the type can't hold.
	 */
	public @NotNull Object normalize(final @NotNull Object value)
	{
		switch (this)
		{
			case BOOLEAN:
				if (value instanceof Boolean)
				{
					return value;
				}
				break;
			case STRING_16:
				// The length goes out as an unsigned 16-bit count of UTF-8 bytes, not of
				// characters, so text over 65535 bytes is refused here rather than cut short on
				// write.
				if (value instanceof String && ((String) value).getBytes(StandardCharsets.UTF_8).length <= 0xFFFF)
				{
					return value;
				}
				break;
			default:
				// An app type stands for its id, so FLEX_WORKER becomes 2 and then passes the
				// range check like any number.
				final Object number = value instanceof CoFlexAppType ? ((CoFlexAppType) value).getId() : value;
				if (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte)
				{
					final long v = ((Number) number).longValue();
					final long min = this == SIGNED_32 ? Integer.MIN_VALUE : 0;
					// The default branch covers UNSIGNED_16, UNSIGNED_32 and SIGNED_32. For
					// example, -1 fails both unsigned types, while 70000 fits UNSIGNED_32 but not
					// UNSIGNED_16.
					final long max = this == SIGNED_32 ? Integer.MAX_VALUE : this == UNSIGNED_16 ? 0xFFFFL : 0xFFFFFFFFL;
					if (v >= min && v <= max)
					{
						return v;
					}
				}
		}
		throw new IllegalArgumentException("Value " + value + " does not fit CoFlex type " + this);
	}

	/**
	 * Writes a value that {@link #normalize(Object)} returned.
	 */
	public void write(final @NotNull DataOutputStream out, final @NotNull Object value) throws IOException
	{
		switch (this)
		{
			case BOOLEAN:
				out.writeByte((Boolean) value ? 1 : 0);
				break;
			case UNSIGNED_16:
				out.writeShort(((Long) value).intValue());
				break;
			case STRING_16:
				final byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
				out.writeShort(text.length);
				out.write(text);
				break;
			default:
				// intValue keeps the low 32 bits, so an UNSIGNED_32 value of 4294967295 goes out
				// as the int -1, which read masks back to 4294967295.
				out.writeInt(((Long) value).intValue());
		}
	}

	public @NotNull Object read(final @NotNull DataInputStream in) throws IOException
	{
		switch (this)
		{
			case BOOLEAN:
				return in.readByte() != 0;
			case UNSIGNED_16:
				return (long) in.readUnsignedShort();
			case UNSIGNED_32:
				return in.readInt() & 0xFFFFFFFFL;
			case SIGNED_32:
				return (long) in.readInt();
			// Only STRING_16 reaches this branch.
			default:
				final byte[] text = new byte[in.readUnsignedShort()];
				in.readFully(text);
				return new String(text, StandardCharsets.UTF_8);
		}
	}
}
