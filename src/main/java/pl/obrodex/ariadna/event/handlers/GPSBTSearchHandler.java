/*
 * Sets the event handler's Bluetooth GPS search flag, then queues a BT_GPS_SEARCH event; the
 * incoming data is ignored.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;

/**
 * Handler for all events regarding GPSBTSearch
 */
public class GPSBTSearchHandler extends AbstractHandler {

    public GPSBTSearchHandler(final EventHandler eventHandler) {
        super(eventHandler, null, Event.GPS_BT_SEARCH);
    }

    protected void trigger(final Object data) {
        eventHandler.setFindBTGPS(true);
        eventHandler.add(new Event(Event.BT_GPS_SEARCH, null));
    }
}
