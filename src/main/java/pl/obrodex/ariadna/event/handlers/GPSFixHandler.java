/*
 * Passes GPS fix changes to the GUI, only when the Boolean state differs from the last one passed.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;

/**
 * Handler for all events regarding GPSFix
 */
public class GPSFixHandler extends AbstractHandler {

    public GPSFixHandler(final EventHandler eventHandler) {
        super(eventHandler, null, Event.GPS_FIX);
    }

    /**
     * Starts false, so an initial false fix is never forwarded; data must be a non-null Boolean.
     */
    boolean previous = false;

    protected void trigger(final Object data) {
        boolean newFix = ((Boolean) data).booleanValue();
        if (previous != newFix) {
            eventHandler.getGui().changeGPSFixStatus(newFix);
            previous = newFix;
        }

    }
}
