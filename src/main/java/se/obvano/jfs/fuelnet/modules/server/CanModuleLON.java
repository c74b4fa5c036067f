package se.obvano.jfs.fuelnet.modules.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.jfs.fuelnet.modules.msg.MsgType;
import se.obvano.jfs.fuelnet.modules.msg.PortData;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.file.cdl.CDLProtocol;

/**
 * A LON module: a LON network interface on its port, whose frames (length, command, data; see
 * {@code Lon}) the module carries. A frame to the interface goes in a port command
 * {@link #SS_MSG_TO_MODULE}, length, command and the first 5 data bytes, the rest in port data of 8
 * bytes; a frame from the interface comes the same way in a module command of that port starting
 * {@link #SS_MSG_FROM_MODULE}. Its com bus, of type IFSF_LON, carries the frames as a byte stream.
 */
public final class CanModuleLON extends Module
{
	private static final Logging LOGGING = Logging.getInstance(CanModuleLON.class.getName());
	/** The first byte of a port command with a frame to the interface. */
	public static final byte SS_MSG_TO_MODULE = (byte) 0x92;
	/** The first byte of a module command with a frame from the interface. */
	public static final byte SS_MSG_FROM_MODULE = (byte) 0xFC;
	/** The port index of the interface. */
	public static final int PORT = 0;

	private final @NotNull LonComBus comBus;
	/** The frame from the interface being put together, null between frames. */
	private @Nullable ByteArrayOutputStream incoming;

	CanModuleLON(final @NotNull Modules modules, final int moduleIndex, final @NotNull String firmwareVersion, final @Nullable File comDumpFolder,
			final int comDumpCount)
	{
		super(modules, moduleIndex, ModuleType.LON, firmwareVersion);
		comBus = new LonComBus(String.format("MOD_%02d.%d", moduleIndex, PORT + 1), comDumpFolder == null ? new File(".") : comDumpFolder,
				comDumpFolder == null ? 0 : comDumpCount);
	}

	/**
	 * Returns the com bus that carries the frames of the LON interface.
	 */
	public @NotNull ComBus getComBus()
	{
		return comBus;
	}

	@Override
	@NotNull List<? extends ComBus> getComBuses()
	{
		return List.of(comBus);
	}

	/**
	 * Returns the CAN messages that carry a frame to the interface of the module.
	 */
	public static @NotNull ModuleMsg[] split(final int moduleIndex, final boolean toServer, final @NotNull byte[] frame)
	{
		final int head = Math.min(frame.length, 7);
		final int parts = 1 + (frame.length - head + 7) / 8;
		final ModuleMsg[] msgs = new ModuleMsg[parts];
		final byte[] first = new byte[1 + head];
		first[0] = toServer ? SS_MSG_FROM_MODULE : SS_MSG_TO_MODULE;
		System.arraycopy(frame, 0, first, 1, head);
		msgs[0] = new FrameStart(moduleIndex, toServer, first);
		for (int i = 1, offset = head; i < parts; i++, offset += 8)
		{
			msgs[i] = new PortData(moduleIndex, PORT, toServer, Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + 8)));
		}
		return msgs;
	}

	@Override
	synchronized void handle(final @NotNull ModuleMsg msg)
	{
		final byte[] data = msg.getData();
		if (msg.getPortNumber() != PORT || data.length == 0)
		{
			return;
		}
		if (msg.getMsgType() == MsgType.MODULE_CMD && data[0] == SS_MSG_FROM_MODULE && data.length > 1)
		{
			if (incoming != null)
			{
				LOGGING.warning("LON frame cut short on module " + getModuleIndex(), "handle()");
			}
			incoming = new ByteArrayOutputStream();
			incoming.write(data, 1, data.length - 1);
		}
		else if (msg instanceof PortData && incoming != null)
		{
			incoming.write(data, 0, data.length);
		}
		else
		{
			return;
		}
		final byte[] frame = incoming.toByteArray();
		if (frame.length >= (frame[0] & 0xFF) + 1)
		{
			incoming = null;
			comBus.fromModule(frame);
		}
	}

	/** The command that starts a frame: to the interface a port command, from it a module command. */
	private static final class FrameStart extends ModuleMsg
	{
		FrameStart(final int moduleIndex, final boolean toServer, final @NotNull byte[] data)
		{
			super(moduleIndex, PORT, toServer, toServer ? MsgType.MODULE_CMD : MsgType.PORT_CMD, data);
		}
	}

	/** The frames of the interface as a byte stream. */
	private final class LonComBus extends ComBus
	{
		/** Bytes written that make no whole frame yet. */
		private final @NotNull ByteArrayOutputStream outgoing = new ByteArrayOutputStream();

		LonComBus(final @NotNull String name, final @NotNull File dumpFolder, final int dumpCount)
		{
			super(name, ComBusType.IFSF_LON, CDLProtocol.UNDEFINED, 4096, dumpFolder, dumpCount);
		}

		@Override
		protected void send(final @NotNull byte[] data, final int offset, final int length) throws IOException
		{
			outgoing.write(data, offset, length);
			byte[] pending = outgoing.toByteArray();
			int start = 0;
			while (pending.length - start > 0 && pending.length - start >= (pending[start] & 0xFF) + 1)
			{
				final int end = start + (pending[start] & 0xFF) + 1;
				for (final ModuleMsg msg : split(getModuleIndex(), false, Arrays.copyOfRange(pending, start, end)))
				{
					CanModuleLON.this.send(msg);
				}
				start = end;
			}
			outgoing.reset();
			outgoing.write(pending, start, pending.length - start);
		}

		void fromModule(final @NotNull byte[] frame)
		{
			received(frame, 0, frame.length);
		}
	}
}
