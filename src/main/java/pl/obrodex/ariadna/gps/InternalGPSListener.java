/*
 * Receives JSR-179 location callbacks, passes the NMEA extra info of each valid location to a
 * GPRMC decoder, and turns provider state changes into GPS_STATUS events.
 */
package pl.obrodex.ariadna.gps;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;

public class InternalGPSListener implements LocationListener {
    private final GPRMC gprmcDecoder;
    private final EventHandler eventHandler;

    public InternalGPSListener(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
        gprmcDecoder = new GPRMC(eventHandler);
    }

    private static String NMEA_MIME_TYPE = "application/X-jsr179-location-nmea";
    private static final int AFTER_DOT = 4;

    /**
     * Null or invalid locations post nothing, so the fix state stays at the last decoded value.
     */
    public void locationUpdated(LocationProvider locationProvider, Location location) {
        if (location != null && location.isValid()) {
            // The NMEA block may hold several sentences; GPRMC.decode picks the RMC one, and
            // updates without NMEA are ignored.
            String nmea = location.getExtraInfo(NMEA_MIME_TYPE);
            if (nmea != null && nmea.length() > 0) {
                gprmcDecoder.decode(nmea);
            }
        }
    }

    private static String getFormattedAfterDot(String withDot) {
        int pos = withDot.indexOf('.');
        if (pos != -1) return withDot.substring(0, Math.min(withDot.length() - 1, pos + AFTER_DOT));
        else return withDot;
    }

    public void providerStateChanged(LocationProvider locationProvider, int newState) {
        boolean active; // nazwa uzaleznina od stanu
        // Only AVAILABLE counts as active; TEMPORARILY_UNAVAILABLE and OUT_OF_SERVICE both report
        // false.
        switch (newState) {
            case LocationProvider.AVAILABLE:
                active = true;
                break;
            default:
                active = false;
        }
        eventHandler.add(new Event(Event.GPS_STATUS, new Boolean(active)));
    }

}
