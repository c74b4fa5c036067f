package se.obvano.jfs.fuelnet.modules.server;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.jfs.fuelnet.modules.msg.PortCmdIOSettings;
import se.obvano.jfs.fuelnet.modules.msg.PortData;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.enumerations.OnOff;

/**
 * An I/O module: 8 outputs and 8 inputs, pin 1 = bit 0. The outputs are sent as one byte of port
 * data; the module sends its input states as one byte of port data whenever they change and after
 * each {@link #setPinMasks}. Its outputs stay off until the pin masks are set.
 */
public final class CanModuleIO extends Module
{
	private static final Logging LOGGING = Logging.getInstance(CanModuleIO.class.getName());
	private static final int PORT = 0;

	private byte outputs;
	private byte inputs;

	CanModuleIO(final @NotNull Modules modules, final int moduleIndex, final @NotNull String firmwareVersion)
	{
		super(modules, moduleIndex, ModuleType.IO, firmwareVersion);
	}

	/**
	 * Sets all 8 outputs; a failure to send is logged.
	 */
	public synchronized void setPins(final byte value)
	{
		outputs = value;
		try
		{
			send(PortData.createFromServer(getModuleIndex(), PORT, new byte[] {value}));
		}
		catch (IOException e)
		{
			LOGGING.warning("Outputs of module " + getModuleIndex() + " not sent: " + e.getMessage(), "setPins()");
		}
	}

	/**
	 * Sets one output, 1-8.
	 */
	public synchronized void setOutputPin(final int pin, final @NotNull OnOff state) throws IOException
	{
		final int bit = bit(pin);
		outputs = (byte) (state == OnOff.ON ? outputs | bit : outputs & ~bit);
		send(PortData.createFromServer(getModuleIndex(), PORT, new byte[] {outputs}));
	}

	/**
	 * Sends the port settings: the outputs that may be driven, the inputs reported and the
	 * debounce filter time in ms (0-255).
	 */
	public void setPinMasks(final byte outputMask, final byte inputMask, final byte filterTime) throws IOException
	{
		send(PortCmdIOSettings.createRequest(getModuleIndex(), outputMask, inputMask, filterTime));
	}

	/**
	 * Returns the input states the module reported last.
	 */
	public synchronized byte getInputPinStates()
	{
		return inputs;
	}

	/**
	 * Waits until the module reports the input (1-8) in the given state.
	 *
	 * @return false when it did not within timeoutMs
	 */
	public synchronized boolean waitForPinState(final int pin, final @NotNull OnOff state, final int timeoutMs) throws InterruptedException
	{
		final int bit = bit(pin);
		final long end = System.currentTimeMillis() + timeoutMs;
		long left = timeoutMs;
		while (((inputs & bit) != 0) != (state == OnOff.ON))
		{
			if (left <= 0)
			{
				return false;
			}
			wait(left);
			left = end - System.currentTimeMillis();
		}
		return true;
	}

	@Override
	synchronized void handle(final @NotNull ModuleMsg msg)
	{
		final byte[] data = msg.getData();
		if (msg instanceof PortData && msg.getPortNumber() == PORT && data.length == 1)
		{
			inputs = data[0];
			notifyAll();
		}
	}

	private static int bit(final int pin)
	{
		if (pin < 1 || pin > 8)
		{
			throw new IllegalArgumentException("No I/O pin " + pin);
		}
		return 1 << (pin - 1);
	}
}
