package se.obvano.lib.communication.ifsflon.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Data elements of IFSF databases, by database address, in the order they came.
 */
public final class IfsfLonDbEntrySet
{
	private final @NotNull Map<IfsfLonDbAddress, List<IfsfLonDbEntry>> entries = new LinkedHashMap<>();

	public void add(final @NotNull IfsfLonDbAddress address, final @NotNull IfsfLonDbEntry entry)
	{
		entries.computeIfAbsent(address, a -> new ArrayList<>()).add(entry);
	}

	/**
	 * Returns the entries of the database, none when the set has none of it.
	 */
	public @NotNull List<IfsfLonDbEntry> getEntries(final @NotNull IfsfLonDbAddress address)
	{
		return new ArrayList<>(entries.getOrDefault(address, List.of()));
	}
}
