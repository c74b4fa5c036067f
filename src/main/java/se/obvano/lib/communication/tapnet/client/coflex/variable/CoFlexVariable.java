package se.obvano.lib.communication.tapnet.client.coflex.variable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;

/**
 * One variable of a CoFlex tag: id, data type and value.
 */
public final class CoFlexVariable
{
	private final @NotNull CoFlexVarId id;
	private final @NotNull CoFlexDataTypeId type;
	private final @NotNull Object value;

	/**
	 * Throws IllegalArgumentException when the value does not fit the type.
	 */
	public CoFlexVariable(final @NotNull CoFlexVarId id, final @NotNull CoFlexDataTypeId type, final @NotNull Object value)
	{
		this.id = id;
		this.type = type;
		this.value = type.normalize(value);
	}

	public @NotNull CoFlexVarId getId()
	{
		return id;
	}

	/**
	 * Returns a Boolean, a String or a Long.
	 */
	public @NotNull Object getValue()
	{
		return value;
	}

	/**
	 * Returns a number as int, a boolean as 1 or 0, a string parsed as a decimal number.
	 */
	public int getValueAsInt()
	{
		if (value instanceof Boolean)
		{
			return (Boolean) value ? 1 : 0;
		}
		return value instanceof String ? Integer.parseInt((String) value) : ((Long) value).intValue();
	}

	public void write(final @NotNull DataOutputStream out) throws IOException
	{
		out.writeShort(id.getId());
		out.writeByte(type.getId());
		type.write(out, value);
	}

	public static @NotNull CoFlexVariable read(final @NotNull DataInputStream in) throws IOException
	{
		final CoFlexVarId id = CoFlexVarId.getById(in.readUnsignedShort());
		final CoFlexDataTypeId type = CoFlexDataTypeId.getById(in.readUnsignedByte());
		return new CoFlexVariable(id, type, type.read(in));
	}

	@Override
	public String toString()
	{
		return id + "=" + (value instanceof String ? "\"" + value + "\"" : value);
	}
}
