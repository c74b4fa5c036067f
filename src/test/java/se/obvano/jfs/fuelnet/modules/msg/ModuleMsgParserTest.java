/*
 * Checks that module messages survive a round trip between building and parsing. check builds a
 * message, compares its CAN id, data bytes and text with the expected ones, then parses a frame
 * made from the same id and bytes and requires the same class, text and fields. frame turns an int
 * list into a CanMessage by narrowing each value to a byte, so bytes from 0x80 to 0xFF can be
 * written unsigned. The second test expects InvalidArgumentException for frames whose data is too
 * short or too long for their command, and IllegalArgumentException for module or port numbers out
 * of range.
 */
package se.obvano.jfs.fuelnet.modules.msg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.lib.throwable.InvalidArgumentException;

class ModuleMsgParserTest
{
	/** Each message: its CAN id and data, and what the parser makes of that frame. */
	@Test
	void everyTypeIsEncodedAndParsedBack() throws InvalidArgumentException
	{
		check(ModCmdInitAddress.createRequest(), 0x41E, "FNS->MOD_00   MCMD init address", 0x01);
		check(ModCmdLockAddress.createRequest(), 0x41E, "FNS->MOD_00   MCMD lock address", 0x02);
		// A module-to-server message: module 3 reports type 1 and firmware 2 and 1, and the text
		// joins the last two as "2.1".
		check(new ModCmdModuleInfo(3, 1, 2, 1), 0x07E, "MOD_03->FNS   MCMD module type 1, firmware 2.1", 0x03, 1, 2, 1);
		check(PortCmdIOSettings.createRequest(1, (byte) 0xFF, (byte) 0x0F, (byte) 0xC8), 0x421,
			"FNS->MOD_01.1 PCMD I/O settings: outputs 11111111, inputs 00001111, filter 200 ms", 0x10, 0xFF, 0x0F, 0xC8);
		// Port argument 3 is printed as ".4", so the port index counts from zero while the text
		// counts from one.
		check(PortData.createFromServer(2, 3, new byte[] {5, 6}), 0x44C, "FNS->MOD_02.4 DATA 05 06", 5, 6);
		// Module 31 is accepted here, while createFromServer refuses 32 in the second test.
		check(new PortData(31, 0, true, new byte[] {(byte) 0x80}), 0x3E0, "MOD_31.1->FNS DATA 80", 0x80);

		final ModCmdModuleInfo info = (ModCmdModuleInfo) ModuleMsgParser.parse(frame(0x07E, 0x03, 4, 1, 12));
		assertEquals(4, info.getModuleType());
		// Firmware bytes 1 and 12 give "1.12": the second byte is printed in decimal and is not
		// padded.
		assertEquals("1.12", info.getFirmwareVersion());
		final PortCmdIOSettings settings = (PortCmdIOSettings) ModuleMsgParser.parse(frame(0x421, 0x10, 0xF0, 0x0F, 0xFA));
		assertEquals((byte) 0xF0, settings.getOutputMask());
		assertEquals((byte) 0x0F, settings.getInputMask());
		// The filter byte 0xFA comes back as 250, so it is read unsigned rather than as the signed
		// byte -6.
		assertEquals(250, settings.getFilterTime());

		// A command the parser has no class for, and firmware data, stay plain module messages.
		final ModuleMsg lon = ModuleMsgParser.parse(frame(0x465, 0x92, 3, 0x21));
		assertEquals(ModuleMsg.class, lon.getClass());
		assertEquals(MsgType.PORT_CMD, lon.getMsgType());
		assertEquals("FNS->MOD_03.2 PCMD 92 03 21", lon.toString());
		// A one-byte frame with id 0x03F parses as firmware data from module 1.
		assertEquals("MOD_01->FNS   FDAT 01", ModuleMsgParser.parse(frame(0x03F, 1)).toString());
		// The module-info code from the FNS is no module info.
		assertEquals(ModuleMsg.class, ModuleMsgParser.parse(frame(0x47E, 0x03, 1, 2, 1)).getClass());
	}

	@Test
	void malformedFramesAreRefused()
	{
		// An empty frame carries no command code at all.
		assertThrows(InvalidArgumentException.class, () -> ModuleMsgParser.parse(frame(0x421)));
		assertThrows(InvalidArgumentException.class, () -> ModuleMsgParser.parse(frame(0x41E)));
		// The lock and init requests take one byte, so a second byte is refused.
		assertThrows(InvalidArgumentException.class, () -> ModuleMsgParser.parse(frame(0x41E, 0x01, 0)));
		assertThrows(InvalidArgumentException.class, () -> ModuleMsgParser.parse(frame(0x07E, 0x03, 1, 2)));
		// I/O settings need three bytes after the code; with only two the filter time is missing.
		assertThrows(InvalidArgumentException.class, () -> ModuleMsgParser.parse(frame(0x421, 0x10, 0xFF, 0xFF)));
		assertThrows(IllegalArgumentException.class, () -> PortData.createFromServer(32, 0, new byte[0]));
		// Port index 8 is refused, while indexes up to 7 print as ports up to 8.
		assertThrows(IllegalArgumentException.class, () -> PortData.createFromServer(1, 8, new byte[0]));
	}

	/**
	 * Tests the built message first and then its parsed copy, so a fault in encoding and a fault
	 * in parsing show up as different failed assertions.
	 */
	private static void check(final ModuleMsg msg, final int id, final String text, final int... data) throws InvalidArgumentException
	{
		assertEquals(id, msg.getCanId().getRawCanId());
		// The expected bytes pass through frame as well, so they are narrowed to bytes in the same
		// way as the parsed data.
		assertArrayEquals(frame(id, data).getData(), msg.getData());
		assertEquals(text, msg.toString());
		final ModuleMsg parsed = ModuleMsgParser.parse(frame(id, data));
		assertEquals(msg.getClass(), parsed.getClass());
		assertEquals(text, parsed.toString());
		assertEquals(msg.getModuleNumber(), parsed.getModuleNumber());
		assertEquals(msg.getPortNumber(), parsed.getPortNumber());
		assertEquals(msg.isToServer(), parsed.isToServer());
		assertEquals(msg.getMsgType(), parsed.getMsgType());
	}

	/**
	 * Each int keeps only its low eight bits, so 0xFF becomes the byte -1.
	 */
	private static CanMessage frame(final int id, final int... data)
	{
		final byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
		{
			bytes[i] = (byte) data[i];
		}
		return new CanMessage(new CanId(id), bytes);
	}
}
