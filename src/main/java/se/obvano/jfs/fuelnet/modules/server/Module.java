package se.obvano.jfs.fuelnet.modules.server;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.lib.communication.combus.ComBus;

/**
 * A module found in the address set-up of {@link Modules}. This class serves the types that need
 * nothing more; a subclass per type talks to its ports.
 */
public class Module
{
	private final @NotNull Modules modules;
	private final int moduleIndex;
	private final @NotNull ModuleType type;
	private final @NotNull String firmwareVersion;

	Module(final @NotNull Modules modules, final int moduleIndex, final @NotNull ModuleType type, final @NotNull String firmwareVersion)
	{
		this.modules = modules;
		this.moduleIndex = moduleIndex;
		this.type = type;
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Returns the module number given in the address set-up (1 = the first on the address line).
	 */
	public int getModuleIndex()
	{
		return moduleIndex;
	}

	public @NotNull ModuleType getType()
	{
		return type;
	}

	public @NotNull String getTypeName()
	{
		return type.getTypeName();
	}

	/**
	 * Returns the firmware version the module reported, major.minor.
	 */
	public @NotNull String getFirmwareVersion()
	{
		return firmwareVersion;
	}

	/**
	 * Sends a message to the module.
	 */
	void send(final @NotNull ModuleMsg msg) throws IOException
	{
		modules.send(msg);
	}

	/**
	 * Returns the buses of the module's ports, by port; none here.
	 */
	@NotNull List<? extends ComBus> getComBuses()
	{
		return Collections.emptyList();
	}

	/**
	 * Takes a message the module sent to the FNS; this class has no use for them.
	 */
	void handle(final @NotNull ModuleMsg msg)
	{
	}

	@Override
	public String toString()
	{
		return String.format("%d - %s (%s)", moduleIndex, getTypeName(), firmwareVersion);
	}
}
