/*
 * Sets up an address for a device over CAN through the bridge hardware layer, then sends every
 * byte value in turn in PortData messages and prints whatever comes back. Addressing runs as fixed
 * steps: raise GPIO pin 1, send the init-address request, raise GPIO pin 2, send the lock-address
 * request, then send the I/O settings. The sleeps between these steps give the device time to act
 * on each one.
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
import se.obvano.jfs.hwbase.can.CanMessage;
import se.obvano.jfs.lib.hwbase.gpio.GPIOException;
import se.obvano.jfs.lib.hwbase.gpio.Gpio;
import se.obvano.jfs.lib.hwbase.gpio.State;
import se.obvano.jfs.lib.logging.LogLevel;
import se.obvano.jfs.lib.logging.Logging;
import se.obvano.lib.Utils;
import se.obvano.lib.text.Text;
import se.obvano.lib.throwable.InvalidArgumentException;

/**
 * A real short dirty test used to debug modules
 */
public final class IOModuleTest {
	
	public static void main( String[] args ) throws SerialPortException, InterruptedException, IOException, GPIOException, InvalidArgumentException {
		Logging.setAllLogLevels(LogLevel.INFO);
		final FuelNetBridgeHardwareLayer hardwareLayer = new FuelNetBridgeHardwareLayer("", 1024);

		final CANBus canBus = hardwareLayer.getCANBus();
		canBus.start();
		final Gpio gpio = hardwareLayer.getGPIO();
		final CANTransceiver transceiver = canBus.openFNSTransceiver();
		// try to initialize a board
		// first enable a board...
		gpio.setPinState(1, State.HIGH);
		Thread.sleep(2000);
		transceiver.send(ModCmdInitAddress.createRequest());
		Thread.sleep(150);
		gpio.setPinState(2, State.HIGH);
		Thread.sleep(75);
		transceiver.send(ModCmdLockAddress.createRequest());
		Thread.sleep(1_000);
		transceiver.send(PortCmdIOSettings.createRequest(1, Utils.unsignedByte(255), Utils.unsignedByte(255), Utils.unsignedByte(0)));
		while(true) {
			for(int i = 0 ; i < 256 ; i++) {
				transceiver.send(PortData.createFromServer(1, 0, new byte [] {(byte)i}));
				Thread.sleep(1_000);
				// After each one-second wait, the first receive waits with 10 and later ones with
				// 1. Every queued message is printed until receive returns null, and only then is
				// the next value sent.
				CanMessage msg = transceiver.receive(10);
				while(msg != null) {
					System.out.println(String.format("Received %s with id=%d", Text.bytesToHex(msg.getData(), false), msg.getCanId().getRawCanId()));
					msg = transceiver.receive(1);
				}
			}
		}
	}
}
