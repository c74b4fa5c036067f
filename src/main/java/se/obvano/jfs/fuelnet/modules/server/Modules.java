package se.obvano.jfs.fuelnet.modules.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fuelnet.modules.msg.ModCmdInitAddress;
import se.obvano.jfs.fuelnet.modules.msg.ModCmdLockAddress;
import se.obvano.jfs.fuelnet.modules.msg.ModCmdModuleInfo;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsg;
import se.obvano.jfs.fuelnet.modules.msg.ModuleMsgParser;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.communication.combus.ComBus;
import se.obvano.lib.communication.combus.ComBuses;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * The module server: the modules on the CAN bus and the messages to and from them. A daemon thread
 * started by the constructor powers the modules, waits for them to boot and runs the address
 * set-up: {@link ModCmdInitAddress}, then for module 1, 2, ... an address pulse and a
 * {@link ModCmdLockAddress}, to which the pulsed module answers with its type and firmware version
 * ({@link ModCmdModuleInfo}). The first step nobody answers ends the set-up; while no module has
 * answered at all, the set-up is tried again. Then the thread hands each message from a module to
 * its {@link Module}.
 */
public final class Modules
{
	private static final Logging LOGGING = Logging.getInstance(Modules.class.getName());
	/** How long modules need after power on. */
	static final long BOOT_MS = 1000L;
	/** The pause before each address pulse. */
	static final long PULSE_GAP_MS = 150L;
	/** How long a module has to answer a lock request. */
	static final long ANSWER_MS = 500L;
	private static final long RETRY_MS = 1000L;

	private final @NotNull FNSHardwarePlatform hwPlatform;
	private final @NotNull CANTransceiver transceiver;
	/** Where the com buses of the modules' ports write their com dumps, and how many each keeps. */
	private final @Nullable File comDumpFolder;
	private final int comDumpCount;
	private final @NotNull Map<Integer, Module> modules = new TreeMap<>();
	private boolean powerWanted = true;
	private boolean ready;

	/**
	 * @param comDumpFolder the folder for the com dumps of the modules' ports, null for none
	 * @param comDumpCount the number of com dumps each port keeps
	 */
	public Modules(final @NotNull FNSHardwarePlatform hwPlatform, final @NotNull CANBus canBus, final @Nullable File comDumpFolder, final int comDumpCount)
	{
		this.hwPlatform = hwPlatform;
		this.comDumpFolder = comDumpFolder;
		this.comDumpCount = comDumpCount;
		transceiver = canBus.openFNSTransceiver();
		final Thread worker = new Thread(this::work, "Modules");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Waits until the address set-up has found the modules.
	 *
	 * @return false when it had not within timeoutMs
	 */
	public synchronized boolean waitForModules(final long timeoutMs)
	{
		final long end = System.currentTimeMillis() + timeoutMs;
		try
		{
			long left = timeoutMs;
			while (!ready && left > 0)
			{
				wait(left);
				left = end - System.currentTimeMillis();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return ready;
	}

	/**
	 * Returns the modules found, by module number.
	 */
	public synchronized @NotNull List<Module> getModules()
	{
		return new ArrayList<>(modules.values());
	}

	/**
	 * Returns the modules of the type, by module number (none when there are none).
	 */
	public synchronized @NotNull List<Module> getModules(final @NotNull ModuleType type)
	{
		final List<Module> list = new ArrayList<>();
		for (final Module module : modules.values())
		{
			if (module.getType() == type)
			{
				list.add(module);
			}
		}
		return list;
	}

	/**
	 * Returns the buses of the ports of the modules found, by module number and port (1 = the
	 * first port).
	 */
	public synchronized @NotNull ComBuses getComBuses()
	{
		final ComBuses comBuses = new ComBuses();
		for (final Module module : modules.values())
		{
			final List<? extends ComBus> ports = module.getComBuses();
			for (int i = 0; i < ports.size(); i++)
			{
				comBuses.add(module.getModuleIndex(), i + 1, ports.get(i));
			}
		}
		return comBuses;
	}

	/**
	 * Returns the module with the number, null when there is none.
	 */
	public synchronized @Nullable Module getModule(final int moduleNumber)
	{
		return modules.get(moduleNumber);
	}

	/**
	 * Powers the modules if they were switched off, and runs the address set-up again.
	 */
	public void enablePower() throws IOException
	{
		synchronized (this)
		{
			if (powerWanted)
			{
				return;
			}
			powerWanted = true;
		}
		hwPlatform.setModulePowerOn();
	}

	/**
	 * Switches the modules off; they are gone until {@link #enablePower()}.
	 */
	public void disablePower() throws IOException
	{
		synchronized (this)
		{
			powerWanted = false;
			ready = false;
			modules.clear();
		}
		hwPlatform.setModulePowerOff();
	}

	void send(final @NotNull ModuleMsg msg) throws IOException
	{
		transceiver.send(msg);
	}

	private void work()
	{
		boolean failed = false;
		try
		{
			while (true)
			{
				try
				{
					if (isSetUpNeeded())
					{
						setUp();
					}
					final CanMessage frame = transceiver.receive(RETRY_MS);
					if (frame != null)
					{
						dispatch(frame);
					}
					failed = false;
				}
				catch (IOException e)
				{
					if (!failed)
					{
						failed = true;
						LOGGING.warning("Module bus: " + e.getMessage(), "work()");
					}
					Thread.sleep(RETRY_MS);
				}
			}
		}
		catch (InterruptedException e)
		{
			LOGGING.warning("Module server stopped", "work()");
		}
	}

	private synchronized boolean isSetUpNeeded()
	{
		return powerWanted && !ready;
	}

	/**
	 * Runs the address set-up; the modules found become ready unless none answered.
	 */
	private void setUp() throws IOException, InterruptedException
	{
		hwPlatform.setModulePowerOn();
		Thread.sleep(BOOT_MS);
		transceiver.send(ModCmdInitAddress.createRequest());
		final Map<Integer, Module> found = new TreeMap<>();
		for (int number = 1; number <= ModuleMsg.MAX_MODULE && isSetUpNeeded(); number++)
		{
			Thread.sleep(PULSE_GAP_MS);
			hwPlatform.sendAddressPulse();
			transceiver.send(ModCmdLockAddress.createRequest());
			final ModCmdModuleInfo info = awaitInfo(number);
			if (info == null)
			{
				break;
			}
			final Module module = create(number, info);
			LOGGING.info("Found module " + module, "setUp()");
			found.put(number, module);
		}
		synchronized (this)
		{
			if (!isSetUpNeeded())
			{
				return;
			}
			if (found.isEmpty())
			{
				LOGGING.warning("No module answered the address set-up", "setUp()");
				return;
			}
			modules.putAll(found);
			ready = true;
			notifyAll();
		}
	}

	private @Nullable ModCmdModuleInfo awaitInfo(final int number) throws IOException, InterruptedException
	{
		final long end = System.currentTimeMillis() + ANSWER_MS;
		long left;
		while ((left = end - System.currentTimeMillis()) > 0)
		{
			final CanMessage frame = transceiver.receive(left);
			final ModuleMsg msg = frame == null ? null : parse(frame);
			if (msg instanceof ModCmdModuleInfo && msg.getModuleNumber() == number)
			{
				return (ModCmdModuleInfo) msg;
			}
		}
		return null;
	}

	/**
	 * Returns the module class of the type the module reports.
	 */
	private @NotNull Module create(final int number, final @NotNull ModCmdModuleInfo info)
	{
		final ModuleType type = ModuleType.getById(info.getModuleType());
		switch (type)
		{
			case IO:
				return new CanModuleIO(this, number, info.getFirmwareVersion());
			case LON:
				return new CanModuleLON(this, number, info.getFirmwareVersion(), comDumpFolder, comDumpCount);
			case RS485:
				return new CanModuleRS485(this, number, info.getFirmwareVersion(), comDumpFolder, comDumpCount);
			case MULTI_RS:
				return new CanModuleMultiRS(this, number, info.getFirmwareVersion(), comDumpFolder, comDumpCount);
			default:
				return new Module(this, number, type, info.getFirmwareVersion());
		}
	}

	private void dispatch(final @NotNull CanMessage frame)
	{
		final ModuleMsg msg = parse(frame);
		final Module module = msg == null ? null : getModule(msg.getModuleNumber());
		if (module != null)
		{
			module.handle(msg);
		}
	}

	private static @Nullable ModuleMsg parse(final @NotNull CanMessage frame)
	{
		try
		{
			return ModuleMsgParser.parse(frame);
		}
		catch (InvalidArgumentException e)
		{
			LOGGING.warning("Bad module message: " + e.getMessage(), "parse()");
			return null;
		}
	}
}
