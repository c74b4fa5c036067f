package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.lib.text.Text;

/**
 * A CAN frame on the FuelNet module bus, read as the module it goes to or comes from, its port, its
 * direction and its {@link MsgType}. The CAN id holds them: bit 10 set = from the FNS (the server),
 * bits 5-9 the module number, bits 2-4 the port index (0-6, {@link #MODULE_PORT} = the module
 * itself), bits 0-1 the type. Command messages carry their command code in the first data byte.
 */
public class ModuleMsg extends CanMessage
{
	/** The module number of messages to every module that has no address yet. */
	public static final int BROADCAST = 0;
	/** The highest module number. */
	public static final int MAX_MODULE = 31;
	/** The port index of messages to and from the module itself. */
	public static final int MODULE_PORT = 7;

	private final int moduleNumber;
	private final int portNumber;
	private final boolean toServer;
	private final @NotNull MsgType msgType;

	/**
	 * @param moduleNumber 0-31
	 * @param portNumber the port index, 0-7
	 * @param toServer true for a message from the module to the FNS
	 */
	protected ModuleMsg(final int moduleNumber, final int portNumber, final boolean toServer, final @NotNull MsgType msgType, final @NotNull byte[] data)
	{
		super(new CanId(canId(moduleNumber, portNumber, toServer, msgType)), data);
		this.moduleNumber = moduleNumber;
		this.portNumber = portNumber;
		this.toServer = toServer;
		this.msgType = msgType;
	}

	private static int canId(final int moduleNumber, final int portNumber, final boolean toServer, final @NotNull MsgType msgType)
	{
		if (moduleNumber < 0 || moduleNumber > MAX_MODULE || portNumber < 0 || portNumber > MODULE_PORT)
		{
			throw new IllegalArgumentException("No module message for module " + moduleNumber + " port " + portNumber);
		}
		return (toServer ? 0 : CanId.FROM_FNS) | moduleNumber << 5 | portNumber << 2 | msgType.getBits();
	}

	public int getModuleNumber()
	{
		return moduleNumber;
	}

	/**
	 * Returns the port index, 0-6, or {@link #MODULE_PORT} for the module itself.
	 */
	public int getPortNumber()
	{
		return portNumber;
	}

	/**
	 * Returns true for a message from a module to the FNS.
	 */
	public boolean isToServer()
	{
		return toServer;
	}

	public @NotNull MsgType getMsgType()
	{
		return msgType;
	}

	/**
	 * Returns what the message says, for {@link #toString()}; here its data in hex.
	 */
	protected @NotNull String describe()
	{
		return Text.bytesToHex(getData(), true);
	}

	/**
	 * Returns e.g. {@code FNS->MOD_01.1 DATA 05}: the direction, the module and port (1-based; no
	 * port for the module itself), the type and what it says.
	 */
	@Override
	public String toString()
	{
		final String module = portNumber == MODULE_PORT
			? String.format("MOD_%02d", moduleNumber)
			: String.format("MOD_%02d.%d", moduleNumber, portNumber + 1);
		return String.format("%-13s %s %s", toServer ? module + "->FNS" : "FNS->" + module, msgType.getAbbreviation(), describe());
	}
}
