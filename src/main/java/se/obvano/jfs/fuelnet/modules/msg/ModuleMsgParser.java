/*
 * Turns a raw CAN frame of the module bus into a typed message. Module, port, direction and type
 * come from the CAN id. Data and firmware frames are wrapped without checks. Command frames must
 * carry a code, and recognised port and module commands are length-checked and built as their own
 * classes. Every other frame becomes a plain ModuleMsg, so unknown commands still decode.
 */
package se.obvano.jfs.fuelnet.modules.msg;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * Reads CAN frames of the module bus as module messages.
 */
public final class ModuleMsgParser
{
	private ModuleMsgParser()
	{
	}

	/**
	 * Returns the message the frame holds: the class of its command where the command is known, a
	 * plain {@link ModuleMsg} for other commands and firmware data.
	 *
	 * @throws InvalidArgumentException for a command frame without a command code, or a known
	 * command of the wrong length
	 */
	public static @NotNull ModuleMsg parse(final @NotNull CanMessage msg) throws InvalidArgumentException
	{
		final int id = msg.getCanId().getRawCanId();
		// For example, id 0x42D: bit 10 is set (from the FNS), bits 5-9 give module 1, bits 2-4
		// give port 3, and bits 0-1 give 1, PORT_CMD.
		final int module = (id >> 5) & 0x1F;
		final int port = (id >> 2) & 0x07;
		final boolean toServer = !msg.getCanId().isFromFns();
		final MsgType type = MsgType.getByCanId(id);
		final byte[] data = msg.getData();
		// Data and firmware frames are returned before the empty check, so they may have no bytes.
		if (type == MsgType.DATA)
		{
			return new PortData(module, port, toServer, data);
		}
		if (type == MsgType.FIRMWARE_DATA)
		{
			return new ModuleMsg(module, port, toServer, type, data);
		}
		// This check makes every data[0] read below safe.
		if (data.length == 0)
		{
			throw new InvalidArgumentException("Command without a command code: " + msg);
		}
		if (type == MsgType.PORT_CMD && data[0] == PortCmdIOSettings.CODE)
		{
			checkLength(msg, data, 4);
			return new PortCmdIOSettings(module, port, toServer, data);
		}
		if (type == MsgType.PORT_CMD && data[0] == PortCmdSerialSettings.CODE)
		{
			checkLength(msg, data, PortCmdSerialSettings.LENGTH);
			final PortCmdSerialSettings settings = new PortCmdSerialSettings(module, port, toServer, data);
			try
			{
				// describe decodes the settings, so a failure there marks unknown settings; the
				// two runtime exceptions become InvalidArgumentException.
				settings.describe();
			}
			catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e)
			{
				throw new InvalidArgumentException("Unknown serial settings: " + msg);
			}
			return settings;
		}
		// Only an acknowledgement sent to the server is recognised; one from the FNS falls through
		// to a plain ModuleMsg.
		if (type == MsgType.PORT_CMD && data[0] == PortCmdSerialAck.CODE && toServer)
		{
			checkLength(msg, data, 2);
			return new PortCmdSerialAck(module, port, data[1] & 0xFF);
		}
		if (type == MsgType.MODULE_CMD && port == ModuleMsg.MODULE_PORT)
		{
			switch (data[0])
			{
				case ModCmdInitAddress.CODE:
					checkLength(msg, data, 1);
					return new ModCmdInitAddress(module, toServer);
				case ModCmdLockAddress.CODE:
					checkLength(msg, data, 1);
					return new ModCmdLockAddress(module, toServer);
				case ModCmdModuleInfo.CODE:
					// The ModCmdModuleInfo constructor always marks a message as going to the
					// server, so one from the FNS breaks out to a plain ModuleMsg.
					if (toServer)
					{
						checkLength(msg, data, 4);
						return new ModCmdModuleInfo(module, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF);
					}
					break;
				default:
					break;
			}
		}
		return new ModuleMsg(module, port, toServer, type, data);
	}

	private static void checkLength(final @NotNull CanMessage msg, final @NotNull byte[] data, final int length) throws InvalidArgumentException
	{
		if (data.length != length)
		{
			// data[0] exists here because parse rejects empty commands first; the code is printed
			// unsigned.
			throw new InvalidArgumentException("Command " + (data[0] & 0xFF) + " needs " + length + " bytes: " + msg);
		}
	}
}
