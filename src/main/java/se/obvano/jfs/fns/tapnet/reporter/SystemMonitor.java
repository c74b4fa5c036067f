/*
 * Registers two listeners when start is called, none in the constructor, so nothing is reported or
 * shown on the LED before that. The reporter's link state goes to the status LED. Fuel point state
 * change events become FUEL_POINT_STATUS tags handed to the reporter. Only FPOpenEvent instances
 * on that channel are turned into reports; any other event on it is ignored.
 */
package se.obvano.jfs.fns.tapnet.reporter;

import static se.obvano.jfs.fuelnet.events.FuelNetEventChannels.FUEL_POINT_STATE_CHANGE_CHANNEL;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.fns.LEDController;
import se.obvano.jfs.fuelnet.events.FPOpenEvent;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTag;
import se.obvano.lib.communication.tapnet.client.coflex.tag.CoFlexTagId;
import se.obvano.lib.communication.tapnet.client.coflex.value.CoFlexDataTypeId;
import se.obvano.lib.communication.tapnet.client.coflex.variable.CoFlexVarId;
import se.obvano.lib.communication.tapnet.reporter.TapNetReporter;
import se.obvano.lib.event.EventSystem;

/**
 * Follows the fuel point state channel and reports each change to TapNet through the reporter,
 * and shows the TapNet link on the status LED (on = connected).
 */
public class SystemMonitor
{
	private final @NotNull TapNetReporter reporter;
	private final @NotNull LEDController ledController;

	public SystemMonitor(final @NotNull TapNetReporter reporter, final @NotNull LEDController ledController)
	{
		this.reporter = reporter;
		this.ledController = ledController;
	}

	public void start()
	{
		// Each link state the reporter announces is passed to setStatusLed as it comes.
		reporter.addLinkListener(ledController::setStatusLed);
		EventSystem.getInstance().addListener(FUEL_POINT_STATE_CHANGE_CHANNEL.getChannel(), event -> {
			if (event instanceof FPOpenEvent)
			{
				final FPOpenEvent fpEvent = (FPOpenEvent) event;
				final CoFlexTag tag = new CoFlexTag(CoFlexTagId.FUEL_POINT_STATUS);
				tag.addVariable(CoFlexVarId.FUEL_POINT_BUS_ID, CoFlexDataTypeId.UNSIGNED_16, fpEvent.getFuelPointBusId());
				tag.addVariable(CoFlexVarId.FUEL_POINT_ID, CoFlexDataTypeId.UNSIGNED_16, fpEvent.getFuelPointId());
				tag.addVariable(CoFlexVarId.FUEL_POINT_OPEN, CoFlexDataTypeId.BOOLEAN, fpEvent.isOpen());
				// The reason is sent as its enum constant name, such as CONFIGURATION, in a
				// STRING_16 variable.
				tag.addVariable(CoFlexVarId.OPEN_CLOSE_REASON, CoFlexDataTypeId.STRING_16, fpEvent.getReason().name());
				// The label names the fuel point as bus id/fuel point id; bus 2, fuel point 5
				// gives "FP 2/5".
				reporter.report("FP " + fpEvent.getFuelPointBusId() + "/" + fpEvent.getFuelPointId(), tag);
			}
		});
	}
}
