/*
 * Tests CAN frame delivery on the mock and the dummy hardware layers: which transceivers receive a
 * sent frame, what a full receive buffer keeps, and what receive and send do after close. Each
 * frame carries one data byte, so the receiving side can tell frames apart by that value.
 */
package se.obvano.jfs.hwbase.can;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import se.obvano.jfs.fuelnet.DummyHardwareLayer;
import se.obvano.lib.communication.remotehw.MockupHardwareLayer;

class CANBusTest
{
	private static CanMessage frame(final int id, final int value)
	{
		return new CanMessage(new CanId(id), new byte[] {(byte) value});
	}

	@Test
	void deliversEachFrameToTheOtherPartiesThatTakeIt() throws Exception
	{
		final CANBus bus = new MockupHardwareLayer(10).getCANBus();
		final CANTransceiver fns = bus.openFNSTransceiver();
		final CANTransceiver multi = bus.openMultiTransceiver();
		final CANTransceiver module = bus.openMultiTransceiver();

		// A frame from the FNS transceiver reaches both multi transceivers.
		fns.send(frame(0x465, 1));
		assertEquals(0x465, module.receive(100).getCanId().getRawCanId());
		assertEquals(0x465, multi.receive(100).getCanId().getRawCanId());
		assertNull(fns.receive(50), "no transceiver gets its own frame");

		// A module frame with id 0x064 is taken by the FNS transceiver as well as by the other
		// multi transceiver.
		module.send(frame(0x064, 2));
		assertEquals(2, fns.receive(100).getData()[0]);
		assertEquals(2, multi.receive(100).getData()[0]);

		// Id 0x7FF is not taken by the FNS transceiver; the other multi transceiver still gets it,
		// and the sender gets nothing back.
		module.send(frame(0x7FF, 3));
		assertNull(fns.receive(50), "frames from the FNS are not for the FNS transceiver");
		assertEquals(3, multi.receive(100).getData()[0]);
		assertNull(module.receive(10));
	}

	@Test
	void fullBufferDropsTheOldestAndCloseEndsReceiving() throws Exception
	{
		// A receive buffer of 2 frames: after three sends, frame 1 has been dropped and frames 2
		// and 3 are left, in order.
		final CANBus bus = new MockupHardwareLayer(2).getCANBus();
		final CANTransceiver sender = bus.openMultiTransceiver();
		final CANTransceiver receiver = bus.openMultiTransceiver();
		for (int i = 1; i <= 3; i++)
		{
			sender.send(frame(0x100, i));
		}
		assertEquals(2, receiver.receive(100).getData()[0]);
		assertEquals(3, receiver.receive(100).getData()[0]);
		receiver.close();
		// Sending to a closed transceiver does not fail on the sender's side.
		sender.send(frame(0x100, 4));
		assertThrows(IOException.class, () -> receiver.receive(10));
		assertThrows(IOException.class, () -> receiver.send(frame(0x100, 5)));
	}

	@Test
	void dummyBusDropsEveryFrame() throws Exception
	{
		// On the dummy layer a frame sent by one transceiver never reaches another.
		final CANBus bus = new DummyHardwareLayer().getCANBus();
		final CANTransceiver a = bus.openMultiTransceiver();
		final CANTransceiver b = bus.openMultiTransceiver();
		a.send(frame(0x064, 1));
		assertNull(b.receive(50));
	}
}
