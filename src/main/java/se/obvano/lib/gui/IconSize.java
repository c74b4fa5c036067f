package se.obvano.lib.gui;

/**
 * The heights icons come in.
 */
public enum IconSize
{
	HEIGHT_16(16);

	private final int height;

	IconSize(final int height)
	{
		this.height = height;
	}

	public int getHeight()
	{
		return height;
	}
}
