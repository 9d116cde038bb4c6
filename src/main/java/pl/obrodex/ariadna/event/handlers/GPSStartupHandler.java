/*
 * Starts GPS on request. A true Boolean asks for a start only when internal GPS is supported; any
 * other data starts it unconditionally. An IOException from startGPS is only logged.
 */
package pl.obrodex.ariadna.event.handlers;

import java.io.IOException;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.gps.GPS;
import pl.obrodex.ariadna.util.Logger;

/**
 * Handler for all events regarding GPSStartup
 */
public class GPSStartupHandler extends AbstractHandler {

    public GPSStartupHandler(final EventHandler eventHandler) {
        super(eventHandler, null, Event.GPS_STARTUP);
    }

    protected void trigger(final Object data) {
        // For example, true on a device without internal GPS returns here, while null or false
        // goes on to start GPS.
        if (data != null
                && data instanceof Boolean
                && ((Boolean) data).booleanValue()
                && !GPS.isInternalGPSSupported()) {
            return;
        }
        Logger.info("Starting GPS");
        try {
            eventHandler.getGps().startGPS();
        } catch (IOException ioe) {
            Logger.error(ioe);
        }
    }
}
