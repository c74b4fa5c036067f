package se.obvano.lib.communication.combus;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.file.cdl.CDLProtocol;

/**
 * A bus on a serial line, whose bit rate and character format can be set. A subclass puts the settings on
 * its line in {@link #applyComSettings}.
 */
public abstract class SerialComBus extends ComBus
{
	private volatile @NotNull String settingsText = "";

	protected SerialComBus(final @NotNull String name, final @NotNull ComBusType type, final @NotNull CDLProtocol protocol,
						   final int receiveBufferSize, final @NotNull File dumpFolder, final int dumpCount)
	{
		super(name, type, protocol, receiveBufferSize, dumpFolder, dumpCount);
	}

	/**
	 * Sets the line to the given settings.
	 *
	 * @throws IOException when the line does not take them
	 */
	public void setComSettings(final @NotNull BitRate bitRate, final @NotNull DataBits dataBits, final @NotNull Parity parity,
							   final @NotNull StopBits stopBits, final @NotNull Duplex duplex) throws IOException
	{
		applyComSettings(bitRate, dataBits, parity, stopBits, duplex);
		settingsText = bitRate.getBPS() + " bit/s, " + dataBits.getBits() + " data bits, parity " + parity
				+ ", stop bits " + stopBits + ", " + duplex + " duplex";
	}

	protected abstract void applyComSettings(@NotNull BitRate bitRate, @NotNull DataBits dataBits, @NotNull Parity parity,
											 @NotNull StopBits stopBits, @NotNull Duplex duplex) throws IOException;

	@Override
	protected @NotNull String getSettingsText()
	{
		return settingsText;
	}
}
