package se.obvano.lib.communication.ifsflon.db;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.text.Text;

/**
 * One data element of an IFSF database: its data id and its value bytes.
 */
public final class IfsfLonDbEntry
{
	private final int id;
	private final @NotNull byte[] value;

	public IfsfLonDbEntry(final int id, final @NotNull byte[] value)
	{
		this.id = id;
		this.value = value.clone();
	}

	public int getId()
	{
		return id;
	}

	public @NotNull byte[] getValue()
	{
		return value.clone();
	}

	/**
	 * Returns e.g. {@code ID(14)==[03 00]}, as the IFSF LON log shows entries.
	 */
	@Override
	public String toString()
	{
		return "ID(" + Text.byteToHex(id) + ")==[" + Text.bytesToHex(value, true) + "]";
	}
}
