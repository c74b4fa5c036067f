package se.obvano.lib.communication.tapnet.client.coflex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;

/**
 * A CoFlex message: a HEADER tag (addressing) and a ROOT tag (content). On TCP each message is
 * one frame: its length (u32) and the two tags.
 */
public final class CoFlexMsg
{
	/** Frames longer than this are refused as garbage. */
	private static final int MAX_FRAME = 1 << 20;

	private final @NotNull CoFlexTag header;
	private final @NotNull CoFlexTag rootTag;

	private CoFlexMsg(final @NotNull CoFlexTag header, final @NotNull CoFlexTag rootTag)
	{
		this.header = header;
		this.rootTag = rootTag;
	}

	/**
	 * Returns a message with an empty header and root.
	 */
	public static @NotNull CoFlexMsg createMsg()
	{
		return new CoFlexMsg(new CoFlexTag(CoFlexTagId.HEADER), new CoFlexTag(CoFlexTagId.ROOT));
	}

	public @NotNull CoFlexTag getHeader()
	{
		return header;
	}

	public @NotNull CoFlexTag getRootTag()
	{
		return rootTag;
	}

	public @NotNull byte[] toBytes()
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			final DataOutputStream out = new DataOutputStream(bytes);
			header.write(out);
			rootTag.write(out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Decodes what {@link #toBytes()} made; IOException for anything else.
	 */
	public static @NotNull CoFlexMsg fromBytes(final @NotNull byte[] data) throws IOException
	{
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		final CoFlexTag header = CoFlexTag.read(in);
		final CoFlexTag rootTag = CoFlexTag.read(in);
		if (header.getId() != CoFlexTagId.HEADER || rootTag.getId() != CoFlexTagId.ROOT || in.available() > 0)
		{
			throw new IOException("Not a CoFlex message");
		}
		return new CoFlexMsg(header, rootTag);
	}

	/**
	 * Writes the message as one frame.
	 */
	public void writeFrame(final @NotNull OutputStream out) throws IOException
	{
		final byte[] data = toBytes();
		final DataOutputStream frame = new DataOutputStream(out);
		frame.writeInt(data.length);
		frame.write(data);
		frame.flush();
	}

	/**
	 * Reads one frame; EOFException at the end of the stream.
	 */
	public static @NotNull CoFlexMsg readFrame(final @NotNull InputStream in) throws IOException
	{
		final DataInputStream frame = new DataInputStream(in);
		final int length = frame.readInt();
		if (length < 0 || length > MAX_FRAME)
		{
			throw new IOException("Bad CoFlex frame length " + length);
		}
		final byte[] data = new byte[length];
		frame.readFully(data);
		return fromBytes(data);
	}

	@Override
	public String toString()
	{
		return header + " " + rootTag;
	}
}
