/*
 * Runs the module server against a rack of an I/O and a LON module on a mock hardware layer, waits
 * for module setup, then builds an IFSF fuel point on the LON module's com bus and does one
 * database read through it. The heartbeat system property is lowered to 100 ms for the test and
 * cleared after each test so it does not carry over into other tests. The rack is closed in
 * finally, so its work ends even when an assertion fails.
 */
package se.obvano.jfs.fuelnet.modules.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.obvano.jfs.fns.FNSHardwarePlatform;
import se.obvano.jfs.fns.FnsGpioMapping;
import se.obvano.jfs.fuelnet.configuration.DispenserProtocol;
import se.obvano.jfs.fuelnet.configuration.FuelPointConfiguration;
import se.obvano.jfs.fuelnet.fuelpoint.DeviceDetectionMode;
import se.obvano.jfs.fuelnet.fuelpoint.ifsf.IfsfFuelPointBus;
import se.obvano.jfs.fuelnet.fuelpoint.ifsf.IfsfFuelPointComBus;
import se.obvano.lib.communication.ifsflon.IfsfLonMessage;
import se.obvano.lib.communication.ifsflon.IfsfLonMsgCode;
import se.obvano.lib.communication.ifsflon.IfsfLonNodeAddress;
import se.obvano.lib.communication.ifsflon.db.IfsfLonDbAddress;
import se.obvano.lib.communication.remotehw.MockupHardwareLayer;
import stubs.ModuleRack;

/**
 * The LON module on an in-memory bus with the rack's LON module and its IFSF dispenser: an IFSF
 * fuel point that comes online, and a read in frames longer than a CAN frame both ways.
 */
@Timeout(30)
class CanModuleLONTest
{
	@AfterEach
	void clear()
	{
		System.clearProperty("ifsflon.heartbeatMs");
	}

	@Test
	void theIfsfFuelPointComesOnlineAndReadsTheDispenser() throws Exception
	{
		// Set before the hardware layer, the modules and the fuel point are created.
		System.setProperty("ifsflon.heartbeatMs", "100");
		final MockupHardwareLayer layer = new MockupHardwareLayer(100);
		final ModuleRack rack = new ModuleRack("io", "lon");
		rack.attach(layer);
		try
		{
			// Modules gets no com dump directory here.
			final Modules modules = new Modules(new FNSHardwarePlatform(layer, FnsGpioMapping.STRAIGHT_MAP()), layer.getCANBus(), null, 0);
			assertTrue(modules.waitForModules(10_000));
			final CanModuleLON module = (CanModuleLON) modules.getModules(ModuleType.LON).get(0);
			// The LON module sits in the second slot of the rack, after the I/O module, so its
			// index is 2.
			assertEquals(2, module.getModuleIndex());

			final FuelPointConfiguration configuration = FuelPointConfiguration.createIfsfMemConf(1, 1, "FP", DispenserProtocol.IFSF, DeviceDetectionMode.LON,
					1, 1, true);
			final IfsfFuelPointComBus fuelPoint = IfsfFuelPointBus.getBus(module.getComBus(), configuration).createFuelPointComBus(configuration);
			// This loop has no limit of its own; the class-wide 30 second timeout ends the test if
			// the fuel point never comes online.
			while (!fuelPoint.isOnline())
			{
				Thread.sleep(20);
			}
			// Recipient, originator and token are the com bus's to set.
			final IfsfLonDbAddress address = new IfsfLonDbAddress(new int[] {0x21, 0x10});
			final IfsfLonMessage read = new IfsfLonMessage(IfsfLonNodeAddress.BROADCAST, IfsfLonNodeAddress.BROADCAST, IfsfLonMsgCode.MC_APPLICATION_DB,
					IfsfLonMessage.Type.READ, 0, address, new byte[] {0x01, (byte) 0xFE, 0x33});
			// sendMessage gets a supplier of the request bytes and returns the answer, whose bytes
			// are parsed again here to read its originator and entries.
			final IfsfLonMessage answer = IfsfLonMessage.parse(fuelPoint.sendMessage(read::getAsBytes).getAsBytes());
			assertEquals(new IfsfLonNodeAddress(1, 1), answer.getOriginator());
			// Three ids are asked for; the answer gives one byte for 01, two for FE and none for
			// 33.
			assertEquals("[ID(01)==[01], ID(FE)==[12 34], ID(33)==[]]", answer.getEntries().getEntries(address).toString());
		}
		finally
		{
			rack.close();
		}
	}
}
