/*
 * Logs the reported GPS active state and passes it to the GUI status indicator.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

/**
 * Handler for all events regarding GPSStatus
 */
public class GPSStatusHandler extends AbstractHandler {

    public GPSStatusHandler(final EventHandler eventHandler) {
        super(eventHandler, null, Event.GPS_STATUS);
    }

    protected void trigger(final Object data) {
        Logger.info("GPS Active: " + data);
        // data must be a non-null Boolean, or the unboxing below fails.
        Boolean status = (Boolean) data;
        eventHandler.getGui().changeGPSStatus(status.booleanValue());
    }
}
