package se.obvano.jfs.fuelnet.modules.server;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.jfs.fuelnet.modules.msg.PortCmdSerialAck;
import se.obvano.jfs.fuelnet.modules.msg.PortCmdSerialSettings;
import se.obvano.jfs.fuelnet.modules.msg.PortData;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.BitRate;
import se.obvano.lib.communication.combus.ComBusType;
import se.obvano.lib.communication.combus.DataBits;
import se.obvano.lib.communication.combus.Duplex;
import se.obvano.lib.communication.combus.Parity;
import se.obvano.lib.communication.combus.SerialComBus;
import se.obvano.lib.communication.combus.StopBits;
import se.obvano.lib.file.cdl.CDLProtocol;
import se.obvano.lib.file.cdl.CDLReason;

/**
 * The bus of a serial port of a module. Written bytes go to the module as port data frames of up
 * to 8 bytes; the module confirms each frame once its bytes are on the line
 * ({@link PortCmdSerialAck}), and at most {@link #WINDOW} frames wait for that. The bytes the
 * module receives on the line come as port data frames. Settings go as a
 * {@link PortCmdSerialSettings}, which the module answers. When the module does not answer in
 * time, the bus writes a com dump.
 */
final class PortComBus extends SerialComBus
{
	private static final Logging LOGGING = Logging.getInstance(PortComBus.class.getName());
	/** Frames sent and not yet confirmed, at most. */
	static final int WINDOW = 8;
	/** How long the module has to confirm a frame or settings. */
	static final long ANSWER_MS = 2000L;
	private static final int RECEIVE_BUFFER_SIZE = 8192;

	private final @NotNull Module module;
	private final int portIndex;
	private int unconfirmed;
	private PortCmdSerialSettings settingsAnswer;

	/**
	 * @param portIndex 0 = the first port
	 * @param dumpFolder where the com dumps go, null for none
	 */
	PortComBus(final @NotNull Module module, final int portIndex, final File dumpFolder, final int dumpCount)
	{
		super(String.format("MOD%02d-%d", module.getModuleIndex(), portIndex + 1), ComBusType.GENERIC_SERIAL, CDLProtocol.UNDEFINED,
			RECEIVE_BUFFER_SIZE, dumpFolder != null ? dumpFolder : new File("."), dumpFolder != null ? dumpCount : 0);
		this.module = module;
		this.portIndex = portIndex;
	}

	/**
	 * Sends the settings to the module and waits for its answer.
	 *
	 * @throws IOException when they cannot be sent or the module does not answer
	 */
	@Override
	protected void applyComSettings(final @NotNull BitRate bitRate, final @NotNull DataBits dataBits, final @NotNull Parity parity,
									final @NotNull StopBits stopBits, final @NotNull Duplex duplex) throws IOException
	{
		final PortCmdSerialSettings request = PortCmdSerialSettings.createRequest(module.getModuleIndex(), portIndex, bitRate, dataBits, parity, stopBits, duplex);
		synchronized (this)
		{
			settingsAnswer = null;
			module.send(request);
			final long end = System.currentTimeMillis() + ANSWER_MS;
			while (settingsAnswer == null || !Arrays.equals(settingsAnswer.getData(), request.getData()))
			{
				await(end, "settings");
			}
		}
	}

	@Override
	protected void send(final @NotNull byte[] data, final int offset, final int length) throws IOException
	{
		for (int pos = 0; pos < length; pos += 8)
		{
			final byte[] frame = Arrays.copyOfRange(data, offset + pos, offset + Math.min(length, pos + 8));
			synchronized (this)
			{
				final long end = System.currentTimeMillis() + ANSWER_MS;
				try
				{
					while (unconfirmed >= WINDOW)
					{
						await(end, "sent data");
					}
				}
				catch (IOException e)
				{
					// Whatever was lost, the module has long sent those bytes.
					unconfirmed = 0;
					throw e;
				}
				unconfirmed++;
			}
			try
			{
				module.send(PortData.createFromServer(module.getModuleIndex(), portIndex, frame));
			}
			catch (IOException e)
			{
				synchronized (this)
				{
					unconfirmed--;
				}
				throw e;
			}
		}
	}

	private void await(final long end, final @NotNull String what) throws IOException
	{
		final long left = end - System.currentTimeMillis();
		if (left <= 0)
		{
			dump();
			throw new IOException("Module " + module.getModuleIndex() + " did not confirm the " + what + " of port " + (portIndex + 1));
		}
		try
		{
			wait(left);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for module " + module.getModuleIndex());
		}
	}

	/**
	 * Writes a com dump of the traffic before the module failed to answer.
	 */
	private void dump()
	{
		try
		{
			writeComDump(CDLReason.TIMEOUT);
		}
		catch (IOException e)
		{
			LOGGING.warning("No com dump of " + getName() + ": " + e.getMessage(), "dump()");
		}
	}

	/**
	 * Takes a message from the module for this port.
	 */
	void handle(final @NotNull ModuleMsg msg)
	{
		if (msg instanceof PortData)
		{
			final byte[] data = msg.getData();
			final int stored = received(data, 0, data.length);
			if (stored < data.length)
			{
				LOGGING.warning("Receive buffer of " + getName() + " full, " + (data.length - stored) + " bytes dropped", "handle()");
			}
		}
		else if (msg instanceof PortCmdSerialAck)
		{
			synchronized (this)
			{
				unconfirmed = Math.max(0, unconfirmed - 1);
				notifyAll();
			}
		}
		else if (msg instanceof PortCmdSerialSettings)
		{
			synchronized (this)
			{
				settingsAnswer = (PortCmdSerialSettings) msg;
				notifyAll();
			}
		}
	}
}
