/*
 * Stops GPS and marks it off in the GUI. When the Boolean data is true and the GPS reports
 * Bluetooth in use, the shutdown is skipped.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

/**
 * Handler for all events regarding GPSShutdown
 */
public class GPSShutdownHandler extends AbstractHandler {

    public GPSShutdownHandler(final EventHandler eventHandler) {
        super(eventHandler, null, Event.GPS_SHUTDOWN);
    }

    protected void trigger(final Object data) {
        // data must be a non-null Boolean; false shuts down regardless of Bluetooth use.
        Boolean shutdownOnlyIfBluetoothInUse = (Boolean) data;
        boolean skip = (shutdownOnlyIfBluetoothInUse.booleanValue() && eventHandler.getGps().isBluetoothInUse());

        if (!skip) {
            Logger.info("Shutting down GPS");
            eventHandler.getGui().changeGPSStatus(false);
            eventHandler.getGps().stopGPS();
        }
    }
}
