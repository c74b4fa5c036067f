package se.obvano.lib.communication.tapnet.client.coflex.tag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVariable;

/**
 * A CoFlex tag: an id, at most one variable per variable id and any number of child tags.
 * On the wire: tag id (u16), variable count (u16), the variables, child count (u16), the children.
 */
public final class CoFlexTag
{
	private final @NotNull CoFlexTagId id;
	private final Map<CoFlexVarId, CoFlexVariable> variables = new LinkedHashMap<>();
	private final List<CoFlexTag> tags = new ArrayList<>();

	public CoFlexTag(final @NotNull CoFlexTagId id)
	{
		this.id = id;
	}

	public @NotNull CoFlexTagId getId()
	{
		return id;
	}

	/**
	 * Adds the child tag and returns it.
	 */
	public @NotNull CoFlexTag addTag(final @NotNull CoFlexTag tag)
	{
		tags.add(tag);
		return tag;
	}

	/**
	 * Adds a new empty child tag and returns it.
	 */
	public @NotNull CoFlexTag addTag(final @NotNull CoFlexTagId tagId)
	{
		return addTag(new CoFlexTag(tagId));
	}

	/**
	 * Returns the first child tag with the id, null when there is none.
	 */
	public @Nullable CoFlexTag getTag(final @NotNull CoFlexTagId tagId)
	{
		for (final CoFlexTag tag : tags)
		{
			if (tag.id == tagId)
			{
				return tag;
			}
		}
		return null;
	}

	/**
	 * Sets the variable, replacing one of the same id. The value is a Boolean, a String, a whole
	 * number or a CoFlexAppType (its id), as the type needs; IllegalArgumentException otherwise.
	 */
	public void addVariable(final @NotNull CoFlexVarId varId, final @NotNull CoFlexDataTypeId type, final @NotNull Object value)
	{
		variables.put(varId, new CoFlexVariable(varId, type, value));
	}

	/**
	 * Returns the variable, null when the tag has none of that id.
	 */
	public @Nullable CoFlexVariable getVariable(final @NotNull CoFlexVarId varId)
	{
		return variables.get(varId);
	}

	public void write(final @NotNull DataOutputStream out) throws IOException
	{
		out.writeShort(id.getId());
		out.writeShort(variables.size());
		for (final CoFlexVariable variable : variables.values())
		{
			variable.write(out);
		}
		out.writeShort(tags.size());
		for (final CoFlexTag tag : tags)
		{
			tag.write(out);
		}
	}

	public static @NotNull CoFlexTag read(final @NotNull DataInputStream in) throws IOException
	{
		final CoFlexTag tag = new CoFlexTag(CoFlexTagId.getById(in.readUnsignedShort()));
		for (int count = in.readUnsignedShort(); count > 0; count--)
		{
			final CoFlexVariable variable = CoFlexVariable.read(in);
			tag.variables.put(variable.getId(), variable);
		}
		for (int count = in.readUnsignedShort(); count > 0; count--)
		{
			tag.tags.add(read(in));
		}
		return tag;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder().append(id).append('{');
		String separator = "";
		for (final Object part : variables.values())
		{
			sb.append(separator).append(part);
			separator = ", ";
		}
		for (final Object part : tags)
		{
			sb.append(separator).append(part);
			separator = ", ";
		}
		return sb.append('}').toString();
	}
}
