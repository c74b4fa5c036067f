package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.text.Text;

/**
 * The settings of an I/O module's port: which of the 8 outputs may be driven, which of the 8 inputs
 * are reported, and the debounce filter time (ms) an input must hold a new level before it is
 * taken. Data: code, output mask, input mask, filter time. The module answers with its input
 * states ({@link PortData}).
 */
public final class PortCmdIOSettings extends ModuleMsg
{
	public static final byte CODE = 0x10;

	PortCmdIOSettings(final int moduleNumber, final int portNumber, final boolean toServer, final @NotNull byte[] data)
	{
		super(moduleNumber, portNumber, toServer, MsgType.PORT_CMD, data);
	}

	/**
	 * Returns the settings for the I/O port (index 0) of a module.
	 */
	public static @NotNull PortCmdIOSettings createRequest(final int moduleNumber, final byte outputMask, final byte inputMask, final byte filterTime)
	{
		return new PortCmdIOSettings(moduleNumber, 0, false, new byte[] {CODE, outputMask, inputMask, filterTime});
	}

	public byte getOutputMask()
	{
		return getData()[1];
	}

	public byte getInputMask()
	{
		return getData()[2];
	}

	/**
	 * Returns the debounce filter time in ms, 0-255.
	 */
	public int getFilterTime()
	{
		return getData()[3] & 0xFF;
	}

	@Override
	protected @NotNull String describe()
	{
		return String.format("I/O settings: outputs %s, inputs %s, filter %d ms",
			Text.byteToBinary(getOutputMask()), Text.byteToBinary(getInputMask()), getFilterTime());
	}
}
