package se.obvano.jfs.sandbox.rdosmidtools;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.StandardUnit;

/**
 * Maps each StandardUnit to its G1 label string and back. Labels and units must stay unique per
 * constant, or lookups reach only one of them.
 */
public enum FnsG1ProductLabel
{
	/** Unknown unit. */
	UNKNOWN(StandardUnit.UNKNOWN, ""),
	/** Liters. */
	LITER(StandardUnit.LITER, "Litre"),
	/** M3. */
	M3(StandardUnit.M3, "M3"),
	/** Kilo. */
	KILO(StandardUnit.KILO, "KG"),
	/** Kilowatt. */
	KILOWATT(StandardUnit.KILOWATT, "KWH"),
	/** Piece. */
	PIECE(StandardUnit.PIECE, "ST");

	//--------------------------------------------------------------------------
	// Static members
	//--------------------------------------------------------------------------

	/** Reverse look up map. */
	private static final Map<String, FnsG1ProductLabel> LABEL_TO_ENUM_MAP;
	/** Reverse look up map. */
	private static final Map<StandardUnit, FnsG1ProductLabel> UNIT_TO_ENUM_MAP;

	//--------------------------------------------------------------------------
	// Static initialization
	//--------------------------------------------------------------------------

	static
	{
		// Capacity 8 holds the six constants without a resize.
		LABEL_TO_ENUM_MAP = new HashMap<>(8);
		UNIT_TO_ENUM_MAP = new HashMap<>(8);

		// Enum constants are built before this block runs, so values() is complete. A duplicate
		// label or unit would map to the later constant.
		for (final FnsG1ProductLabel value : FnsG1ProductLabel.values())
		{
			LABEL_TO_ENUM_MAP.put(value.label, value);
			UNIT_TO_ENUM_MAP.put(value.unit, value);
		}
	}

	//--------------------------------------------------------------------------
	// Private members
	//--------------------------------------------------------------------------

	/** The unit the product is measured in. */
	@NotNull
			private final StandardUnit unit;
	/** The product G1 specific label for the product. */
	@NotNull
			private final String label;

	//--------------------------------------------------------------------------
	// Constructor & finalizing
	//--------------------------------------------------------------------------

	/**
	 * Creates a new {@link FnsG1ProductLabel} object.
	 *
	 * @param	unit		The unit the product is sold in.
	 * @param	label		The unit label.
	 */
	FnsG1ProductLabel(@NotNull
					  final StandardUnit	unit,
					  @NotNull
					  final String			label)
	{
		this.unit = unit;
		this.label = label;
	}

	//--------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------

	/**
	 * Gets the product G1 specific label for the product.
	 *
	 * @return the product label.
	 */
	@NotNull
	public String getLabel()
	{
		return label;
	}

	/**
	 * Gets the unit the product is measured in.
	 *
	 * @return the standard unit.
	 */
	@NotNull
	public StandardUnit getStandardUnit()
	{
		return unit;
	}

	//--------------------------------------------------------------------------
	// Static methods
	//--------------------------------------------------------------------------

	/**
	 * Finds an enum by its G1 product label.
	 *
	 * @param	label		The label used by G1.
	 *
	 * @return the enum matching the label, or UNKNOWN if none matches.
	 */
	@NotNull
	public static FnsG1ProductLabel getByLabel(@NotNull
											   final String label)
	{
		// Matching is exact and case-sensitive, so "kg" gives UNKNOWN. "" maps to UNKNOWN through
		// its own label, and a null label also gives UNKNOWN.
		final FnsG1ProductLabel value = LABEL_TO_ENUM_MAP.get(label);
		return (value != null ? value : UNKNOWN);
	}

	/**
	 * Finds an enum by its standard unit.
	 *
	 * @param	unit		The standard unit.
	 *
	 * @return the enum matching the unit, or UNKNOWN if none matches.
	 */
	@NotNull public static FnsG1ProductLabel getById(final StandardUnit unit)
	{
		// A null or unlisted unit gives UNKNOWN.
		final FnsG1ProductLabel value = UNIT_TO_ENUM_MAP.get(unit);
		return (value != null ? value : UNKNOWN);
	}
}
