/*
 * Keeps one PortComBus per serial port, made in the constructor with port indexes from 0, and
 * hands each message from the module to the bus of its port. Callers name ports from 1, and
 * getComBuses lists the buses in port order.
 */
package se.obvano.jfs.fuelnet.modules.server;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fuelnet.modules.NoSuchPortException;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.SerialComBus;

/**
 * A module with serial ports, each reached as a {@link SerialComBus}.
 */
abstract class CanModuleSerial extends Module
{
	private final @NotNull PortComBus[] ports;

	CanModuleSerial(final @NotNull Modules modules, final int moduleIndex, final @NotNull ModuleType type, final @NotNull String firmwareVersion,
					final int portCount, final @Nullable File comDumpFolder, final int comDumpCount)
	{
		super(modules, moduleIndex, type, firmwareVersion);
		ports = new PortComBus[portCount];
		for (int i = 0; i < portCount; i++)
		{
			ports[i] = new PortComBus(this, i, comDumpFolder, comDumpCount);
		}
	}

	public int getPortCount()
	{
		return ports.length;
	}

	/**
	 * Returns the bus of the port, 1 = the first.
	 */
	public @NotNull SerialComBus getComBus(final int port) throws NoSuchPortException
	{
		// Ports are numbered from 1 here but stored from 0, so port 4 of a four-port module is
		// ports[3].
		if (port < 1 || port > ports.length)
		{
			throw new NoSuchPortException("Module " + getModuleIndex() + " has no port " + port);
		}
		return ports[port - 1];
	}

	@Override
	@NotNull List<? extends ComBus> getComBuses()
	{
		return Arrays.asList(ports);
	}

	@Override
	void handle(final @NotNull ModuleMsg msg)
	{
		// Message port numbers start at 0, so on a four-port module 3 goes to ports[3] and 4 or
		// more is ignored.
		if (msg.getPortNumber() < ports.length)
		{
			ports[msg.getPortNumber()].handle(msg);
		}
	}
}
