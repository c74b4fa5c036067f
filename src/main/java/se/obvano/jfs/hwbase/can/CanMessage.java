package se.obvano.jfs.hwbase.can;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.text.Text;

/**
 * One CAN frame: an identifier and 0 to 8 data bytes.
 */
public class CanMessage
{
	private final @NotNull CanId canId;
	private final @NotNull byte[] data;

	public CanMessage(final @NotNull CanId canId, final @NotNull byte[] data)
	{
		if (data.length > 8)
		{
			throw new IllegalArgumentException("A CAN frame holds at most 8 bytes, not " + data.length);
		}
		this.canId = canId;
		this.data = data.clone();
	}

	public @NotNull CanId getCanId()
	{
		return canId;
	}

	/**
	 * Returns a copy of the data bytes.
	 */
	public @NotNull byte[] getData()
	{
		return data.clone();
	}

	@Override
	public String toString()
	{
		return canId + " [" + Text.bytesToHex(data, true) + "]";
	}
}
