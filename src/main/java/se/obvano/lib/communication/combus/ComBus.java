package se.obvano.lib.communication.combus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.Timer;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.file.cdl.CDLReason;
import se.obvano.lib.text.Text;

/**
 * A byte-stream bus. Bytes that come in on the line wait in a receive buffer until they are read, writes go
 * out at once, one thread at a time may reserve the bus for its exclusive use, and the recent traffic can be
 * written to a com dump file. A subclass sends through {@link #send} and hands what it receives to
 * {@link #received} (or {@link #receiveFrom} for a stream).
 */
public abstract class ComBus implements AutoCloseable
{
	/** Bytes of recent traffic kept for the com dump. */
	private static final int DUMP_HISTORY_BYTES = 4096;

	private final @NotNull String name;
	private final @NotNull ComBusType type;
	private volatile @NotNull CDLProtocol protocol;
	private final @NotNull File dumpFolder;
	private final int dumpCount;

	/** A ring; guards readPos, count and closed. */
	private final byte[] receiveBuffer;
	private int readPos;
	private int count;
	private boolean closed;

	private final Object reserveLock = new Object();
	private Thread owner;
	private int holds;

	private final Object sendLock = new Object();

	/** One block of traffic: when, which way and the bytes. */
	private record Traffic(long time, boolean sent, byte[] data) {}

	/** Guards itself, historyBytes and dumpSequence. */
	private final ArrayDeque<Traffic> history = new ArrayDeque<>();
	private int historyBytes;
	private int dumpSequence;

	/**
	 * @param receiveBufferSize bytes the receive buffer holds
	 * @param dumpFolder        where com dumps are written
	 * @param dumpCount         the number of com dumps of this bus kept in the folder; 0 writes none
	 */
	protected ComBus(final @NotNull String name, final @NotNull ComBusType type, final @NotNull CDLProtocol protocol,
					 final int receiveBufferSize, final @NotNull File dumpFolder, final int dumpCount)
	{
		this.name = name;
		this.type = type;
		this.protocol = protocol;
		this.receiveBuffer = new byte[receiveBufferSize];
		this.dumpFolder = dumpFolder;
		this.dumpCount = dumpCount;
	}

	protected final @NotNull String getName()
	{
		return name;
	}

	/**
	 * Returns the name of the bus.
	 */
	@Override
	public @NotNull String toString()
	{
		return name;
	}

	public @NotNull ComBusType getType()
	{
		return type;
	}

	/**
	 * Sets the protocol the com dumps name, for a bus handed out for a protocol.
	 */
	void setProtocol(final @NotNull CDLProtocol protocol)
	{
		this.protocol = protocol;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Reservation
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Waits as long as it takes until this thread holds the bus. Reservations nest: each needs its release.
	 *
	 * @return true once reserved, false if the thread was interrupted while waiting
	 */
	public boolean reserveBus()
	{
		try
		{
			return reserve(-1);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Waits at most timeoutMs until this thread holds the bus.
	 *
	 * @throws TimeoutException when another thread still holds it after timeoutMs, or the wait was interrupted
	 */
	public void reserveBus(final long timeoutMs) throws TimeoutException
	{
		try
		{
			if (!reserve(timeoutMs))
			{
				throw new TimeoutException("Bus " + name + " not free within " + timeoutMs + " ms");
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new TimeoutException("Interrupted while reserving bus " + name);
		}
	}

	private boolean reserve(final long timeoutMs) throws InterruptedException
	{
		final long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (reserveLock)
		{
			while (owner != null && owner != Thread.currentThread())
			{
				final long left = deadline - System.currentTimeMillis();
				if (timeoutMs < 0)
				{
					reserveLock.wait();
				}
				else if (left > 0)
				{
					reserveLock.wait(left);
				}
				else
				{
					return false;
				}
			}
			owner = Thread.currentThread();
			holds++;
			return true;
		}
	}

	/**
	 * Gives up one reservation of this thread. Does nothing on a thread that holds none, so it can sit in a
	 * finally block after a reservation that timed out.
	 */
	public void releaseBus()
	{
		synchronized (reserveLock)
		{
			if (owner == Thread.currentThread() && --holds == 0)
			{
				owner = null;
				reserveLock.notifyAll();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Reading
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Waits at most timeoutMs for data and reads what is there, up to the buffer's length.
	 *
	 * @return the number of bytes read, 0 on a timeout, -1 once the bus is closed and drained
	 */
	public int read(final @NotNull byte[] buffer, final int timeoutMs) throws IOException, InterruptedException
	{
		return take(buffer, 0, buffer.length, timeoutMs);
	}

	/**
	 * Waits at most timeoutMs for data and reads what is there, up to length bytes, into buffer at offset.
	 *
	 * @return the number of bytes read, 0 on a timeout, -1 once the bus is closed and drained
	 * @throws InterruptedIOException when the thread is interrupted while waiting
	 */
	public int read(final @NotNull byte[] buffer, final int offset, final int length, final int timeoutMs) throws IOException
	{
		try
		{
			return take(buffer, offset, length, timeoutMs);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Read on bus " + name + " interrupted");
		}
	}

	/**
	 * Reads one byte, waiting until the timer expires.
	 *
	 * @return the byte, 0..255; -2 when none came before the timer expired; -1 once the bus is closed and drained
	 */
	public int read(final @NotNull Timer timer) throws IOException
	{
		final byte[] one = new byte[1];
		final int size = read(one, 0, 1, (int) Math.min(Integer.MAX_VALUE, timer.getRemainingTime()));
		return size == 1 ? one[0] & 0xFF : size < 0 ? -1 : -2;
	}

	private int take(final byte[] buffer, final int offset, final int length, final long timeoutMs) throws InterruptedException
	{
		final long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (receiveBuffer)
		{
			while (count == 0)
			{
				final long left = deadline - System.currentTimeMillis();
				if (closed)
				{
					return -1;
				}
				if (left <= 0)
				{
					return 0;
				}
				receiveBuffer.wait(left);
			}
			final int size = Math.min(length, count);
			for (int i = 0; i < size; i++)
			{
				buffer[offset + i] = receiveBuffer[readPos];
				readPos = (readPos + 1) % receiveBuffer.length;
			}
			count -= size;
			receiveBuffer.notifyAll();
			return size;
		}
	}

	/**
	 * Drops everything received and not yet read.
	 */
	public void clearReceiveBuffer()
	{
		synchronized (receiveBuffer)
		{
			count = 0;
			readPos = 0;
			receiveBuffer.notifyAll();
		}
	}

	/**
	 * Puts bytes that came in on the line into the receive buffer (and the traffic history).
	 *
	 * @return how many fitted into the receive buffer; the rest are dropped
	 */
	protected final int received(final @NotNull byte[] data, final int offset, final int length)
	{
		record(false, data, offset, length);
		synchronized (receiveBuffer)
		{
			final int size = Math.min(length, receiveBuffer.length - count);
			int writePos = (readPos + count) % receiveBuffer.length;
			for (int i = 0; i < size; i++)
			{
				receiveBuffer[writePos] = data[offset + i];
				writePos = (writePos + 1) % receiveBuffer.length;
			}
			count += size;
			receiveBuffer.notifyAll();
			return size;
		}
	}

	/**
	 * Moves bytes from the stream into the receive buffer until the stream ends or the bus is closed. When the
	 * buffer is full it waits for a reader instead of dropping bytes, so the sender is held back.
	 */
	protected final void receiveFrom(final @NotNull InputStream in) throws IOException, InterruptedException
	{
		final byte[] chunk = new byte[Math.max(1, receiveBuffer.length)];
		while (true)
		{
			final int room;
			synchronized (receiveBuffer)
			{
				while (count == receiveBuffer.length && !closed)
				{
					receiveBuffer.wait();
				}
				room = closed ? 0 : receiveBuffer.length - count;
			}
			final int size = room == 0 ? -1 : in.read(chunk, 0, room);
			if (size < 0)
			{
				return;
			}
			received(chunk, 0, size);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Writing
	////////////////////////////////////////////////////////////////////////////////

	public void write(final byte data) throws IOException
	{
		write(new byte[] {data}, 0, 1);
	}

	public void write(final @NotNull byte[] data) throws IOException
	{
		write(data, 0, data.length);
	}

	public void write(final @NotNull byte[] data, final int offset, final int length) throws IOException
	{
		synchronized (sendLock)
		{
			record(true, data, offset, length);
			send(data, offset, length);
		}
	}

	/**
	 * Puts the bytes on the line.
	 */
	protected abstract void send(@NotNull byte[] data, int offset, int length) throws IOException;

	////////////////////////////////////////////////////////////////////////////////
	// Com dump
	////////////////////////////////////////////////////////////////////////////////

	private void record(final boolean sent, final byte[] data, final int offset, final int length)
	{
		if (dumpCount <= 0 || length <= 0)
		{
			return;
		}
		synchronized (history)
		{
			history.addLast(new Traffic(System.currentTimeMillis(), sent, Arrays.copyOfRange(data, offset, offset + length)));
			historyBytes += length;
			while (historyBytes > DUMP_HISTORY_BYTES && history.size() > 1)
			{
				historyBytes -= history.removeFirst().data().length;
			}
		}
	}

	/**
	 * Line settings written into the head of a com dump, empty when the bus has none.
	 */
	protected @NotNull String getSettingsText()
	{
		return "";
	}

	/**
	 * Writes the recent traffic (about the last 4 KB, each block with its time and direction) to a new file
	 * name-yyyyMMdd-HHmmss-SSS-nnn.cdl in the dump folder, then deletes the oldest dumps of this bus beyond the
	 * number it keeps. Writes nothing when it keeps none.
	 */
	public void writeComDump(final @NotNull CDLReason reason) throws IOException
	{
		if (dumpCount <= 0)
		{
			return;
		}
		final List<Traffic> traffic;
		final int sequence;
		synchronized (history)
		{
			traffic = new ArrayList<>(history);
			sequence = dumpSequence++ % 1000;
		}
		final String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
		Files.createDirectories(dumpFolder.toPath());
		final File file = new File(dumpFolder, String.format("%s-%s-%03d.cdl", name, stamp, sequence));
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)))
		{
			out.println("# Com dump of bus " + name + " (" + type + "), protocol " + protocol + ", reason " + reason);
			if (!getSettingsText().isEmpty())
			{
				out.println("# Settings: " + getSettingsText());
			}
			final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			for (final Traffic block : traffic)
			{
				out.println(time.format(new Date(block.time())) + (block.sent() ? " TX " : " RX ") + Text.bytesToHex(block.data()));
			}
		}
		final Pattern dumpName = Pattern.compile(Pattern.quote(name) + "-\\d{8}-\\d{6}-\\d{3}-\\d{3}\\.cdl");
		final File[] dumps = dumpFolder.listFiles((dir, fileName) -> dumpName.matcher(fileName).matches());
		if (dumps != null && dumps.length > dumpCount)
		{
			Arrays.sort(dumps);
			for (int i = 0; i < dumps.length - dumpCount; i++)
			{
				Files.deleteIfExists(dumps[i].toPath());
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Closing
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Marks the end of the input: reads return what is buffered, then -1. A subclass closes its line and calls
	 * this.
	 */
	@Override
	public void close()
	{
		synchronized (receiveBuffer)
		{
			closed = true;
			receiveBuffer.notifyAll();
		}
	}
}
