package se.obvano.lib.gui;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The icons {@link Icons} loads, each from icons/&lt;name&gt;_&lt;height&gt;.png beside this class.
 */
public enum IconName
{
	OBVANO_LOGO,
	RED_CLOSE_CROSS,
	CONFIG_GEAR,
	TEXT;

	@NotNull String getFileName(final @NotNull IconSize size)
	{
		return "icons/" + name().toLowerCase(Locale.ROOT) + "_" + size.getHeight() + ".png";
	}
}
