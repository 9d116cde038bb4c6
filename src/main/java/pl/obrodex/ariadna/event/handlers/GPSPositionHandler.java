/*
 * Matches each GPS position against points loaded from the "/gps" mapping and emits the exhibit
 * code of the point whose radius contains it. getKey turns each mapping key into a PositionVO of
 * latitude, longitude and radius. The constructor copies the map into parallel arrays and then
 * empties it. trigger updates the Locator, skips positions without a fix and calls getTheNearest,
 * which also leaves distToNearest and theNearestRadius for trigger's leave-area check.
 */
package pl.obrodex.ariadna.event.handlers;

import java.util.Enumeration;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.gps.PositionVO;
import pl.obrodex.ariadna.util.Locator;
import pl.obrodex.ariadna.util.Logger;

/**
 * Handler for all events regarding GPSPosition
 */
public class GPSPositionHandler extends AbstractHandler {

    private static final String GPS_MAPPING_FILE = "/gps";

    private final String[] exhibitCodes;

    private final PositionVO[] pois;

    public GPSPositionHandler(final EventHandler eventHandler) {
        super(eventHandler, GPS_MAPPING_FILE, Event.GPS_POSITION);

        // exhibitCodes[i] belongs to pois[i]; the map is cleared afterwards because lookups use
        // only the arrays.
        int size = map.size();
        exhibitCodes = new String[size];
        pois = new PositionVO[size];

        Enumeration e = map.keys();
        for (int i = 0; i < size; i++) {
            Object key = e.nextElement();
            Object value = map.get(key);

            exhibitCodes[i] = (String) value;
            pois[i] = (PositionVO) key;
        }

        map.clear();
    }

    /**
     * When no point's radius holds the position and the nearest point is more than twice its
     * radius away, a null code is sent; without a fix, nothing is sent.
     */
    protected void trigger(final Object data) {
        PositionVO me = (PositionVO) data;

        Locator locator = Locator.getInstance();
        if (locator != null) {
            locator.setFix(me.isFix() ? "Y" : "N");
            locator.setLat(me.getLat());
            locator.setLon(me.getLon());
        }

        if (!me.isFix()) {
            return;
        }

        String exhibitCode = getTheNearest(me);
        boolean send = exhibitCode != null;
        // Example: the nearest point has radius 50. At distance 120, which is over 100, a null
        // code is sent; at 80, nothing is sent. With no points, distToNearest stays MAX_VALUE and
        // nothing is sent.
        if (exhibitCode == null && distToNearest < Integer.MAX_VALUE && distToNearest > 2 * theNearestRadius) {
            send = true;
        }
        if (send) {
            eventHandler.add(new Event(Event.PASSIVE_EXHIBIT_CODE, exhibitCode));
        }

    }

    protected Object getKey(final String value) {
        // The key needs three parts: latitude, longitude and radius. Fewer parts give a null key,
        // and a non-numeric radius throws NumberFormatException.
        String[] arr = getArrayValue(value);
        if (arr.length < 3) {
            return null;
        } else {
            return new PositionVO(arr[0], arr[1], Integer.parseInt(arr[2]));
        }
    }

    /**
     * Written by getTheNearest and read by trigger straight after it.
     */
    private int distToNearest = Integer.MAX_VALUE;

    private int theNearestRadius;

    private String getTheNearest(final PositionVO me) {
        int minDistance = Integer.MAX_VALUE;

        int minPos = -1;

        int nearestPos = -1;
        distToNearest = Integer.MAX_VALUE;
        theNearestRadius = 0;
        // Two searches run at once: the closest point whose radius holds the position, and the
        // closest point overall. Strict comparisons make the first of equal distances win.
        for (int i = 0; i < pois.length; i++) {
            int dist = distance(me, pois[i]);
            if (minDistance > dist && dist <= pois[i].rad) {
                minDistance = dist;
                minPos = i;
            }
            if (distToNearest > dist) {
                distToNearest = dist;
                nearestPos = i;
                theNearestRadius = pois[i].rad;
            }
        }
        Locator locator = Locator.getInstance();
        if (minPos == -1) {
            if (nearestPos != -1) {
                Logger.info("Nearest: " + distToNearest + " code: " + exhibitCodes[nearestPos]);
                if (locator != null) {
                    locator.setExh(exhibitCodes[nearestPos]);
                    locator.setDst(distToNearest);
                    locator.bringToFront();
                }
            }
            return null;
        } else {
            Logger.info("In radius: " + minDistance + " code: " + exhibitCodes[minPos]);
            if (locator != null) {
                locator.setExh(exhibitCodes[minPos]);
                locator.setDst(minDistance);
                locator.bringToFront();
            }
            return exhibitCodes[minPos];
        }
    }

    /**
     * Computes a (pseudo) distance between two positions.
     * <p>
     * Uses the maximum of the latitude and longitude differences, which is fast but not precise.
     *
     * @param me position #1
     * @param p position #2
     * @return distance
     */
    public static int distance(final PositionVO me, final PositionVO p) {

        // The larger of the two coordinate differences, in PositionVO units; for lat diff 30 and
        // lon diff 40 it gives 40.
        int latDiff = Math.abs(me.lat - p.lat);
        int lonDiff = Math.abs(me.lon - p.lon);
        return Math.max(latDiff, lonDiff);
    }
}
