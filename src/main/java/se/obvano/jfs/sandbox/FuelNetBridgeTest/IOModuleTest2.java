/*
 * Finds a CAN I/O module whose outputs are wired back to its inputs and checks that loopback with
 * a series of patterns in an endless loop. setAndValidate writes a whole output byte and compares
 * the input byte against the same value rotated one bit left. Other steps switch single outputs
 * and wait for the matching input, where output i is read on input i+1 and output 8 on input 1.
 * Mismatches are only printed, so the test keeps running after a failure.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import jssc.SerialPortException;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fuelnet.modules.server.CanModuleIO;
import se.obvano.jfs.fuelnet.modules.server.Module;
import se.obvano.jfs.fuelnet.modules.server.Modules;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.lib.hwbase.gpio.GPIOException;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.enumerations.OnOff;
import se.obvano.lib.text.Text;

/**
 * A real short dirty test used to debug modules
 */
public final class IOModuleTest2 {
	/**
	 * Gives the module 75 ms to reflect the new outputs and retries once after another 75 ms
	 * before printing a mismatch and returning false.
	 */
	private static boolean setAndValidate(@NotNull final CanModuleIO moduleIO, final byte value) throws InterruptedException {
		moduleIO.setPins(value);
		Thread.sleep(75);
		// Outputs are expected to be looped back rotated one bit to the left
		byte expectedResult =  Utils.unsignedByte((value << 1 & 0xFF) + (Utils.unsignedByte(value) > 0x7F ? 1 : 0));
		if(moduleIO.getInputPinStates() != expectedResult) {
			System.out.println("Output not updated yet? Trying again in 50 ms");
			Thread.sleep(75);
			if(moduleIO.getInputPinStates() != expectedResult) {
				System.err.println(String.format("Invalid output, got %s and expected %s", Text.byteToBinary(moduleIO.getInputPinStates()), Text.byteToBinary(expectedResult)));
				return false;
			}
		}
		return true;
	}

	public static void main( String[] args ) throws SerialPortException, InterruptedException, IOException, GPIOException {
		Logging.setAllLogLevels(LogLevel.INFO);
		final FnsGpioMapping mapping = FnsGpioMapping.STRAIGHT_MAP();
		final FNSHardwarePlatform hwPlatform = new FNSHardwarePlatform(mapping);

		final CANBus canBus = hwPlatform.getCanBus();
		System.setProperty("CAN_BUS_WATCHDOG", "false");

		final Modules modules = new Modules(hwPlatform, canBus, new File("."), 10);
		modules.waitForModules(20_000);
		Toolkit.getDefaultToolkit().beep();

		CanModuleIO moduleIO = null;
		
		// If several I/O modules are listed, the last one found is the one tested.
		for(Module module : modules.getModules()) {
			System.out.println(String.format("%d - %s (%s)", module.getModuleIndex(), module.getTypeName(), module.getFirmwareVersion()));
			if(module instanceof CanModuleIO) {
				moduleIO = (CanModuleIO) module; 
			}
		}
		
		if(moduleIO == null) {
			System.out.println("Failed to find an I/O module");
			System.exit(1);
		}
		Thread.sleep(500_000);
		Thread.sleep(1_000);
		moduleIO.setPinMasks(Utils.unsignedByte(0xFF), Utils.unsignedByte(0xFF), Utils.unsignedByte(10));
		Thread.sleep(200);

		Random random = new Random();
		while (true) {
			for(int j = 0 ; j < 1 ; j++) {
				for(int i = 0 ; i < 16 ; i++) {
					// Both nibbles carry the counter, so i = 3 gives 0x33. The up pass covers 0x00
					// to 0xFF and the down pass 0xEE to 0x11, so the end values are not repeated.
					final byte value  = (byte)(i  << 4 | i);
					setAndValidate(moduleIO, value);
				}

				for(int i = 14 ; i >= 1 ; i--) {
					final byte value  = (byte)(i  << 4 | i);
					setAndValidate(moduleIO, value);
				}
			}
			
			for(int j = 0 ; j < 8 ; j++) {
				for(int i = 1 ; i <= 8 ; i++) {
					moduleIO.setOutputPin(i, OnOff.ON);
					// Outputs are switched on one at a time without switching earlier ones off, so
					// after the eighth step all are on until the zero byte below clears them.
					int expRes = i == 8 ? 1 : i + 1;
					if(!moduleIO.waitForPinState(expRes, OnOff.ON, 200)) {
						System.err.println("Pin state was never confirmed");
					}
				}
				setAndValidate(moduleIO, (byte)0);
				if(!moduleIO.waitForPinState(1, OnOff.OFF, 200)) {
					System.err.println("Pin state was never confirmed");
				}
	
				for(int i = 8 ; i >= 1 ; i--) {
					moduleIO.setOutputPin(i, OnOff.ON);
					int expRes = i == 8 ? 1 : i + 1;
					if(!moduleIO.waitForPinState(expRes, OnOff.ON, 200)) {
						System.err.println("Pin state was never confirmed");
					}
				}
			}
			
			
			for(int j = 0 ; j < 2 ; j++) {
				for(int i = 0 ; i < 8 ; i++) {
					// Walks a single set bit from 0x01 up to 0x80.
					final byte value = Utils.unsignedByte((1 << i));
					setAndValidate(moduleIO, value);
				}

				// Walks back from 0x40 to 0x02 without repeating 0x80.
				for(int i = 6 ; i >= 1 ; i--) {
					final byte value = Utils.unsignedByte((1 << i));
					setAndValidate(moduleIO, value);
				}
			}
			
			for(int j = 0 ; j < 6 ; j++) {
				// Each of these values is the one before shifted right by one place: 0b10010010
				// shifts to 0b01001001, which shifts to 0b00100100.
				setAndValidate(moduleIO, Utils.unsignedByte(0b10010010));
				setAndValidate(moduleIO, Utils.unsignedByte(0b01001001));
				setAndValidate(moduleIO, Utils.unsignedByte(0b00100100));
			}
	
			setAndValidate(moduleIO, Utils.unsignedByte(0b10010010));
			setAndValidate(moduleIO, Utils.unsignedByte(0b01001001));
			
			for(int j = 0 ; j < 6 ; j++) {
				setAndValidate(moduleIO, Utils.unsignedByte(0b00100100));
				setAndValidate(moduleIO, Utils.unsignedByte(0b01001001));
				setAndValidate(moduleIO, Utils.unsignedByte(0b10010010));
			}		
			
			final byte[] randArray = new byte[1];
			for(int i = 0 ; i < 32 ; i++) {
				// Thirty-two random output bytes, each checked with the same rotation rule.
				random.nextBytes(randArray);
				byte value = randArray[0];
				setAndValidate(moduleIO, value);
	
			}
			
			for(int i = 0 ; i < 256 ; i++) {
			}
		}
	}
}
