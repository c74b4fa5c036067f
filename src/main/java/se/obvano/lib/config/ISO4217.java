/*
 * Names currencies and maps each one to its three-letter ISO 4217 code, which getCode returns.
 */
package se.obvano.lib.config;

import org.jetbrains.annotations.NotNull;

/**
 * Currencies, by their ISO 4217 code.
 */
public enum ISO4217
{
	SWEDISH_KR("SEK");

	private final @NotNull String code;

	ISO4217(final @NotNull String code)
	{
		this.code = code;
	}

	public @NotNull String getCode()
	{
		return code;
	}
}
