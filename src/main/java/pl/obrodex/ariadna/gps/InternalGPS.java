/*
 * Drives a JSR-179 LocationProvider. startGPS obtains a provider once and attaches an
 * InternalGPSListener that decodes the NMEA carried by each update, while stopGPS detaches it and
 * drops the provider. Both methods report availability through GPS_STATUS events, and a start
 * failure also posts an audio cue and is rethrown as an IOException.
 */
package pl.obrodex.ariadna.gps;

import java.io.IOException;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class InternalGPS implements IGPS {

    private Criteria criteria = null;
    private LocationProvider provider = null;
    private final EventHandler eventHandler;

    public InternalGPS(EventHandler eventHandler) {
        Logger.info("Internal GPS");

        this.eventHandler = eventHandler;
        // A default Criteria sets no accuracy or cost limits, so any provider matches.
        criteria = new Criteria();
    }

    public void startGPS() throws IOException {
        try {
            if (!GPS.isInternalGPSSupported())
                throw new LocationException("Location API not supported");

            if (provider == null) {
                provider = LocationProvider.getInstance(criteria);
            }

            if (provider != null) {
                // Requests an update every 2 seconds; -1 leaves the timeout and maximum age at the
                // provider defaults.
                provider.setLocationListener(new InternalGPSListener(eventHandler), 2, -1, -1);
            }
            // powiadomienie
            eventHandler.add(new Event(Event.GPS_STATUS, new Boolean(provider != null)));
            Logger.info("Internal GPS started");
        } catch (Throwable e) {
            Logger.error("InternalGPS.startGPS", e);
            // informowanie gracza o błędzie
            eventHandler.add(new Event(Event.AUDIO, "gpserror"));
            // Any Throwable, including the LocationException above, is reduced to its message
            // here.
            throw new IOException(e.getMessage());
        }
    }

    public void stopGPS() {
        eventHandler.add(new Event(Event.GPS_STATUS, new Boolean(false)));
        if (provider != null) {
            // The listener is removed so no more updates arrive, and reset unblocks pending
            // provider calls before the reference is dropped.
            provider.setLocationListener(null, -1, -1, -1);
            provider.reset();
            provider = null;
        }
    }
}
