package se.obvano.lib.gui;

import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the icons of the GUIs from the class path.
 */
public final class Icons
{
	private Icons()
	{
	}

	/**
	 * Returns the icon in the size; IllegalStateException when it is not on the class path.
	 */
	public static @NotNull ImageIcon getIcon(final @NotNull IconName name, final @NotNull IconSize size)
	{
		final URL url = Icons.class.getResource(name.getFileName(size));
		if (url == null)
		{
			throw new IllegalStateException("Missing icon " + name.getFileName(size));
		}
		return new ImageIcon(url);
	}

	/**
	 * Returns the icon in every size, for a window's icon images.
	 */
	public static @NotNull List<Image> getImages(final @NotNull IconName name)
	{
		final List<Image> images = new ArrayList<>();
		for (final IconSize size : IconSize.values())
		{
			images.add(getIcon(name, size).getImage());
		}
		return images;
	}
}
