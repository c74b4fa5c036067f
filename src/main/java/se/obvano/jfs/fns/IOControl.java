package se.obvano.jfs.fns;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.modules.NoSuchModuleException;
import se.obvano.jfs.fuelnet.modules.server.CanModuleIO;
import se.obvano.jfs.fuelnet.modules.server.Module;
import se.obvano.jfs.fuelnet.modules.server.ModuleType;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.lib.enumerations.OnOff;

/**
 * The outputs and inputs of the I/O modules, by module number and pin (1-8). Every output and
 * input of every I/O module is in use, with one debounce filter time for all.
 */
public final class IOControl
{
	private static final byte ALL_PINS = (byte) 0xFF;

	private final @NotNull Modules modules;

	/**
	 * Sets up the I/O modules found by the module server.
	 *
	 * @param debounceFilterTime ms, 0-255
	 */
	public IOControl(final @NotNull Modules modules, final byte debounceFilterTime) throws IOException
	{
		this.modules = modules;
		setDebounceFilterTime(debounceFilterTime);
	}

	/**
	 * Sets the debounce filter time (ms, 0-255) of every I/O module.
	 */
	public void setDebounceFilterTime(final byte debounceFilterTime) throws IOException
	{
		for (final Module module : modules.getModules(ModuleType.IO))
		{
			((CanModuleIO) module).setPinMasks(ALL_PINS, ALL_PINS, debounceFilterTime);
		}
	}

	public void setOutputPinState(final int moduleId, final int pin, final @NotNull OnOff state) throws IOException, NoSuchModuleException
	{
		getModule(moduleId).setOutputPin(pin, state);
	}

	/**
	 * Switches every output of the module off.
	 */
	public void clearOutputs(final int moduleId) throws NoSuchModuleException
	{
		getModule(moduleId).setPins((byte) 0);
	}

	/**
	 * Waits until the module reports the input in the given state.
	 *
	 * @return false when it did not within timeoutMs
	 */
	public boolean waitForInputPinState(final int moduleId, final int pin, final @NotNull OnOff state, final int timeoutMs) throws InterruptedException, NoSuchModuleException
	{
		return getModule(moduleId).waitForPinState(pin, state, timeoutMs);
	}

	private @NotNull CanModuleIO getModule(final int moduleId) throws NoSuchModuleException
	{
		final Module module = modules.getModule(moduleId);
		if (!(module instanceof CanModuleIO))
		{
			throw new NoSuchModuleException("No I/O module " + moduleId);
		}
		return (CanModuleIO) module;
	}
}
