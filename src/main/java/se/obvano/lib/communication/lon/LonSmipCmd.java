package se.obvano.lib.communication.lon;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.enumerations.InOut;

/**
 * The LON network-interface (SMIP) command codes, per direction: OUT from the host to the
 * interface, IN from the interface to the host. The data commands carry the queue in the low
 * nibble, so they match on the high nibble alone.
 */
public enum LonSmipCmd
{
	OUT_COMM(InOut.OUT, 0x10, true, "Data to send"),
	OUT_NETMGMT(InOut.OUT, 0x20, true, "Local network management"),
	OUT_RESET(InOut.OUT, 0x50, false, "Reset the interface"),
	OUT_FLUSH_CANCEL(InOut.OUT, 0x60, false, "Cancel flush"),
	OUT_ONLINE(InOut.OUT, 0x70, false, "Go online"),
	OUT_OFFLINE(InOut.OUT, 0x80, false, "Go offline"),
	OUT_FLUSH(InOut.OUT, 0x90, false, "Flush"),
	OUT_FLUSH_IGNORE(InOut.OUT, 0xA0, false, "Flush, ignore communication"),
	OUT_SLEEP(InOut.OUT, 0xB0, false, "Sleep"),
	OUT_SSTATUS(InOut.OUT, 0xE0, false, "Status request"),
	OUT_SERVICE(InOut.OUT, 0xE6, false, "Send service pin message"),
	IN_COMM(InOut.IN, 0x10, true, "Data received"),
	IN_NETMGMT(InOut.IN, 0x20, true, "Local network management answer"),
	IN_ERROR(InOut.IN, 0x30, true, "Error"),
	IN_RESET(InOut.IN, 0x50, false, "Interface was reset"),
	IN_ACK(InOut.IN, 0xC0, false, "Acknowledge"),
	IN_NACK(InOut.IN, 0xC1, false, "Not acknowledged"),
	IN_SSTATUS(InOut.IN, 0xE0, false, "Status"),
	IN_SERVICE(InOut.IN, 0xE6, false, "Service pin pressed"),
	UNKNOWN(null, 0x00, false, "Unknown command");

	private final InOut				direction;
	private final int				code;
	private final boolean			queued;
	private final @NotNull String	description;

	LonSmipCmd(final InOut direction, final int code, final boolean queued, final @NotNull String description)
	{
		this.direction = direction;
		this.code = code;
		this.queued = queued;
		this.description = description;
	}

	/**
	 * Returns the command of the given direction and code, UNKNOWN when there is none.
	 */
	public static @NotNull LonSmipCmd getByProtocolId(final @NotNull InOut direction, final byte id)
	{
		final int value = id & 0xFF;
		for (final LonSmipCmd cmd : values())
		{
			if (cmd.direction == direction && (cmd.queued ? (value & 0xF0) == cmd.code : value == cmd.code))
			{
				return cmd;
			}
		}
		return UNKNOWN;
	}

	/**
	 * Returns the command byte, with queue 0 for the data commands.
	 */
	public int getCode()
	{
		return code;
	}

	public @NotNull String getDescription()
	{
		return description;
	}
}
