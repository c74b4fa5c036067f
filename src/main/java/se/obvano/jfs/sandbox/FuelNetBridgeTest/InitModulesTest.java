/*
 * Runs the same addressing sequence over the bridge's CAN transceiver and then keeps sending
 * PortData messages without reading any replies. GPIO pin 1 is raised, the init-address request is
 * sent, GPIO pin 2 is raised, the lock-address request is sent, and the I/O settings follow. The
 * loop then sends each byte value from 0 to 255 every 250 ms, forever.
 */
package se.obvano.jfs.sandbox.FuelNetBridgeTest;

import java.io.IOException;

import jssc.SerialPortException;

import se.obvano.jfs.fuelnet.communication.fuelnetbridge.FuelNetBridgeHardwareLayer;
import se.obvano.jfs.fuelnet.modules.msg.ModCmdInitAddress;
import se.obvano.jfs.fuelnet.modules.msg.ModCmdLockAddress;
import se.obvano.jfs.fuelnet.modules.msg.PortCmdIOSettings;
import se.obvano.jfs.fuelnet.modules.msg.PortData;
import se.obvano.jfs.hwbase.can.CANBus;
import se.obvano.jfs.hwbase.can.CANTransceiver;
import se.obvano.jfs.lib.hwbase.gpio.GPIOException;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * A real short dirty test used to debug modules
 */
public final class InitModulesTest {
	
	public static void main( String[] args ) throws SerialPortException, InterruptedException, IOException, GPIOException, InvalidArgumentException {
		Logging.setAllLogLevels(LogLevel.INFO);
		final FuelNetBridgeHardwareLayer hardwareLayer = new FuelNetBridgeHardwareLayer("", 1024);

		final CANBus canBus = hardwareLayer.getCANBus();
		final Gpio gpio = hardwareLayer.getGPIO();
		final CANTransceiver transceiver = canBus.openFNSTransceiver();
		// try to initialize a board
		// first enable a board...
		gpio.setPinState(1, State.HIGH);
		Thread.sleep(2_000);
		transceiver.send(ModCmdInitAddress.createRequest());
		Thread.sleep(150);
		gpio.setPinState(2, State.HIGH);
		Thread.sleep(75);
		transceiver.send(ModCmdLockAddress.createRequest());
		Thread.sleep(1_000);
		transceiver.send(PortCmdIOSettings.createRequest(1, (byte) 0xFF, (byte) 0xFF, (byte) 0xC8));
		
		while(true) {
			for(int i = 0 ; i < 256 ; i++) {
				// Each value travels as a single-byte data message, so a full cycle of 256 values
				// takes 64 seconds.
				transceiver.send(PortData.createFromServer(1, 0, new byte [] {(byte)i}));
				Thread.sleep(250);
			}
		}
	}
}
