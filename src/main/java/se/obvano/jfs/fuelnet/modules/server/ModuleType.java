package se.obvano.jfs.fuelnet.modules.server;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of module, by the type number their firmware reports in the address set-up.
 */
public enum ModuleType
{
	UNKNOWN(0, "Unknown"),
	/** 8 outputs and 8 inputs. */
	IO(1, "I/O"),
	RS485(2, "RS485"),
	MULTI_RS(3, "Multi RS"),
	LON(4, "LON");

	private final int id;
	private final @NotNull String typeName;

	ModuleType(final int id, final @NotNull String typeName)
	{
		this.id = id;
		this.typeName = typeName;
	}

	/**
	 * Returns the type number the firmware reports.
	 */
	public int getId()
	{
		return id;
	}

	public @NotNull String getTypeName()
	{
		return typeName;
	}

	/**
	 * Returns the type with the number, UNKNOWN for a number no type has.
	 */
	public static @NotNull ModuleType getById(final int id)
	{
		for (final ModuleType type : values())
		{
			if (type.id == id)
			{
				return type;
			}
		}
		return UNKNOWN;
	}
}
