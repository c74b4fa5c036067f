package se.obvano.jfs.fuelnet.modules.server;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A multi-RS module: four serial ports, each reached as a serial com bus.
 */
public final class CanModuleMultiRS extends CanModuleSerial
{
	CanModuleMultiRS(final @NotNull Modules modules, final int moduleIndex, final @NotNull String firmwareVersion,
			final @Nullable File comDumpFolder, final int comDumpCount)
	{
		super(modules, moduleIndex, ModuleType.MULTI_RS, firmwareVersion, 4, comDumpFolder, comDumpCount);
	}
}
