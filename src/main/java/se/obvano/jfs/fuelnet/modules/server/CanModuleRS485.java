package se.obvano.jfs.fuelnet.modules.server;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An RS485 module: four serial ports, each reached as a serial com bus.
 */
public final class CanModuleRS485 extends CanModuleSerial
{
	CanModuleRS485(final @NotNull Modules modules, final int moduleIndex, final @NotNull String firmwareVersion,
			final @Nullable File comDumpFolder, final int comDumpCount)
	{
		super(modules, moduleIndex, ModuleType.RS485, firmwareVersion, 4, comDumpFolder, comDumpCount);
	}
}
