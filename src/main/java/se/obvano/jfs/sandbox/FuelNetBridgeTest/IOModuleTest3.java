/*
 * Exercises the output-to-input loopback of the module with id 3 through IOControl rather than by
 * sending CAN messages directly. Once the modules report ready, it repeatedly walks a single
 * active output up and down the eight pins, then sets 500 random pins to random states. After each
 * change it waits up to 250 for the input one pin higher (8 wraps to 1) to match. The debounce
 * filter time is changed as the test runs.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import jssc.SerialPortException;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fns.IOControl;
import se.obvano.jfs.fuelnet.modules.NoSuchModuleException;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.lib.hwbase.gpio.GPIOException;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.enumerations.OnOff;
import se.obvano.lib.system.ExitCode;

/**
 * A real short dirty test used to debug modules
 */
public final class IOModuleTest3 {
	public static void main( String[] args ) throws SerialPortException, InterruptedException, IOException, GPIOException {
		Logging.setAllLogLevels(LogLevel.INFO);
		final FnsGpioMapping mapping = FnsGpioMapping.STRAIGHT_MAP();
		final FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform(mapping);

		final CANBus canBus = hwPlatform.getCanBus();
		System.setProperty("CAN_BUS_WATCHDOG", "false");

		final Modules modules = new Modules(hwPlatform, canBus, new File("."), 10);
		System.out.println("Waiting for modules");
		// If the modules do not all report ready, the process exits with the bad-hardware code
		// instead of starting the test.
		if (!modules.waitForModules(20_000))
			{
			System.out.println("Failed to initialize modules!");
			System.exit(ExitCode.BAD_HARDWARE.getCode());
			}
		System.out.println("Modules say they are ready");
		Toolkit.getDefaultToolkit().beep();
		
		final IOControl io = new IOControl(modules, Utils.unsignedByte(100));
		Thread.sleep(200);
		final int moduleId = 3;
		final Random random = new Random();
		try {
			while (true) {
				int delay = 100;
				
				if(delay > 5) {
					// delay starts at 100 on every pass and steps down by one per setting while it
					// is above 5, so the values written are 100, then 99, 98 and so on.
					io.setDebounceFilterTime((byte) delay--);
				}
				
				// Cycle through outputs
				for(int j = 0 ; j < 8 ; j++) {
					for(int i = 1 ; i <= 8 ; i++) {
						// Before output i is switched on, output i-1 is switched off and its input
						// is confirmed off, so only one output is on at a time.
						if(i > 1) {
							int pin = i - 1;
							io.setOutputPinState(moduleId, pin, OnOff.OFF);
							int expRes = pin == 8 ? 1 : pin + 1;
							if(!io.waitForInputPinState(moduleId, expRes, OnOff.OFF, 250)) {
								System.err.println("Pin state was never confirmedA");
							}
						}
						
						io.setOutputPinState(moduleId, i, OnOff.ON);
						int expRes = i == 8 ? 1 : i + 1;
						if(!io.waitForInputPinState(moduleId, expRes, OnOff.ON, 250)) {
							System.err.println("Pin state was never confirmedB");
						}

						if(delay > 5) {
							io.setDebounceFilterTime((byte) delay--);
						}
					}
					
					io.clearOutputs(moduleId);
					if(!io.waitForInputPinState(moduleId, 1, OnOff.OFF, 250)) {
						System.err.println("Pin state was never confirmedC");
					}

					for(int i = 8 ; i >= 1 ; i--) {

						if(i < 8) {
							final int pin = i + 1;
							io.setOutputPinState(moduleId, pin, OnOff.OFF);
							final int expRes = pin == 8 ? 1 : pin + 1;
							if(!io.waitForInputPinState(moduleId, expRes, OnOff.OFF, 250)) {
								System.err.println("Pin state was never confirmedD");
							}
						}

						io.setOutputPinState(moduleId, i, OnOff.ON);
						int expRes = i == 8 ? 1 : i + 1;
						if(!io.waitForInputPinState(moduleId, expRes, OnOff.ON, 250)) {
							System.err.println("Pin state was never confirmed for output " + i + ", expected " + expRes);
						}
						
						if(delay > 5) {
							io.setDebounceFilterTime((byte) delay--);
						}
					}
				}
				
				// Random bits for outputs
				byte[] randArray = new byte[1];
				for (int i = 0; i < 500; i++) {
					if (i % 10 == 0) {
						// Every tenth step raises the filter time: i = 0 gives 250 - 250 = 0, i =
						// 10 gives 5, and i = 490 gives 245.
						io.setDebounceFilterTime(Utils.unsignedByte(250 - (500 - i) / 2));
					}
					random.nextBytes(randArray);
					final OnOff state = (Math.random() > 0.5) ? OnOff.ON : OnOff.OFF;
					// The low three bits of the random byte pick a pin from 1 to 8; for example, a
					// byte of 0x0D gives pin 6, which is checked on input 7.
					final int pin = 1 + (randArray[0] & 7);
					final int expRes = (pin == 8) ? 1 : pin + 1;

					io.setOutputPinState(moduleId, pin, state);

					if (!io.waitForInputPinState(moduleId, expRes, state, 250)) {
						System.err.println("Pin state was never confirmedF");
					}
				}
			}
		} catch (NoSuchModuleException e) {
			e.printStackTrace();
		}
	}
}
