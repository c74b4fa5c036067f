/*
 * Starts the module server on a mock hardware layer with a rack of I/O modules, waits for slot
 * discovery, then sets outputs and reads inputs through a CanModuleIO and through IOControl, and
 * last powers the modules off. The second test attaches no rack, so no frame answers and
 * waitForModules returns false once its 3000 ms have passed. Each rack is closed in finally.
 */
package se.obvano.jfs.fuelnet.modules.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fns.IOControl;
import se.obvano.jfs.fuelnet.modules.NoSuchModuleException;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.jfs.sandbox.FuelNetBridgeTest.IOModuleTest2;
import se.obvano.lib.communication.remotehw.MockupHardwareLayer;
import se.obvano.lib.enumerations.OnOff;
import stubs.ModuleRack;

/**
 * The module server on an in-memory bus, with the module rack stand-in as the modules.
 */
class ModulesTest
{
	@Test
	void setUpEndsAtTheFirstSlotThatDoesNotAnswerAndDrivesTheIOModules() throws Exception
	{
		final MockupHardwareLayer layer = new MockupHardwareLayer(100);
		final ModuleRack rack = new ModuleRack("io", "io");
		rack.attach(layer);
		try
		{
			final Modules modules = new Modules(new FNSHardwarePlatform(layer, FnsGpioMapping.STRAIGHT_MAP()), layer.getCANBus(), null, 10);
			assertTrue(modules.waitForModules(10_000));
			// The rack holds two I/O modules, so slots 1 and 2 answer and slot 3 does not.
			assertEquals("[1 - I/O (2.1), 2 - I/O (2.1)]", modules.getModules().toString());
			assertTrue(modules.getModules(ModuleType.LON).isEmpty());
			assertNull(modules.getModule(3));

			// IOModuleTest2's own check against the loopback rotated one step.
			final CanModuleIO io = (CanModuleIO) modules.getModule(2);
			// The pin masks are set before any output is driven.
			io.setPinMasks((byte) 0xFF, (byte) 0xFF, (byte) 10);
			// The method is invoked with a null target, so it must be static; getDeclaredMethod
			// with setAccessible also reaches it when it is not public.
			final Method setAndValidate = IOModuleTest2.class.getDeclaredMethod("setAndValidate", CanModuleIO.class, byte.class);
			setAndValidate.setAccessible(true);
			for (final int value : new int[] {0x01, 0x80, 0x02, 0x55, 0x00})
			{
				assertEquals(true, setAndValidate.invoke(null, io, (byte) value), "value " + value);
			}

			// With the loopback rotated one step, output 8 comes back on input 1.
			io.setOutputPin(8, OnOff.ON);
			assertTrue(io.waitForPinState(1, OnOff.ON, 1000));
			final long start = System.currentTimeMillis();
			// Input 8 stays off, so the wait has to run out its full 150 ms; the next line checks
			// that it did not return early.
			assertFalse(io.waitForPinState(8, OnOff.ON, 150));
			assertTrue(System.currentTimeMillis() - start >= 150);

			final IOControl control = new IOControl(modules, (byte) 0);
			control.setOutputPinState(1, 3, OnOff.ON);
			// Output 3 of module 1 shows up on input 4, again one step on.
			assertTrue(control.waitForInputPinState(1, 4, OnOff.ON, 1000));
			control.clearOutputs(1);
			assertTrue(control.waitForInputPinState(1, 4, OnOff.OFF, 1000));
			// Module 3 does not exist, so IOControl throws instead of sending.
			assertThrows(NoSuchModuleException.class, () -> control.setOutputPinState(3, 1, OnOff.ON));

			// Turning the power off drives GPIO pin 1 low and empties the module list.
			modules.disablePower();
			assertEquals(State.LOW, layer.getGPIO().getPinState(1));
			assertTrue(modules.getModules().isEmpty());
		}
		finally
		{
			rack.close();
		}
	}

	@Test
	void withoutAnswersTheModulesNeverGetReady()
	{
		final MockupHardwareLayer layer = new MockupHardwareLayer(100);
		final Modules modules = new Modules(new FNSHardwarePlatform(layer, FnsGpioMapping.STRAIGHT_MAP()), layer.getCANBus(), null, 10);
		assertFalse(modules.waitForModules(3000));
		assertTrue(modules.getModules().isEmpty());
	}
}
