package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a module message, held in bits 0-1 of its CAN id.
 */
public enum MsgType
{
	/** Data to or from a port. */
	DATA("DATA"),
	/** A command to a port, or its answer. */
	PORT_CMD("PCMD"),
	/** A command to the module itself, or its answer. */
	MODULE_CMD("MCMD"),
	/** Firmware download data. */
	FIRMWARE_DATA("FDAT");

	private final @NotNull String abbreviation;

	MsgType(final @NotNull String abbreviation)
	{
		this.abbreviation = abbreviation;
	}

	/**
	 * Returns the value of the type bits (0-3).
	 */
	public int getBits()
	{
		return ordinal();
	}

	public @NotNull String getAbbreviation()
	{
		return abbreviation;
	}

	/**
	 * Returns the type of a raw CAN id.
	 */
	public static @NotNull MsgType getByCanId(final int rawCanId)
	{
		return values()[rawCanId & 0b11];
	}
}
