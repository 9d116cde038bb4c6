/*
 * Stand-in for the phone's Location API (JSR-179): no registry serves it. A location is one fix
 * of the route the phone's GPS replays, carried as its NMEA sentence.
 */
package javax.microedition.location;

/**
 * Unlike JSR-179's Location, it has no coordinates, speed or timestamp getters.
 */
public class Location {
    static final String NMEA = "application/X-jsr179-location-nmea";

    private final String nmea;

    Location(String nmea) {
        this.nmea = nmea;
    }

    public boolean isValid() {
        return nmea != null;
    }

    public String getExtraInfo(String mimeType) {
        return NMEA.equals(mimeType) ? nmea : null;
    }
}
