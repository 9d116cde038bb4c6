/*
 * Stand-in for the phone's own GPS device behind the Location API (JSR-179): no registry serves
 * it. A phone has a GPS when it reports microedition.location.version; its provider then replays
 * the $GPRMC sentences of a route file (setting location.route, default
 * stubs/route/museum-walk.nmea) to the listener, one every interval seconds, over and over.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private Thread replay;

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String version = System.getProperty("microedition.location.version");
        if (version == null || version.length() == 0) {
            throw new LocationException("This phone has no GPS");
        }
        return new LocationProvider();
    }

    public synchronized void setLocationListener(final LocationListener listener, int interval,
                                                 int timeout, int maxAge) {
        if (replay != null) {
            replay.interrupt();
            replay = null;
        }
        if (listener == null) {
            return;
        }
        final List<String> fixes;
        try {
            fixes = readFixes(System.getProperty("location.route", "stubs/route/museum-walk.nmea"));
        } catch (IOException e) {
            listener.providerStateChanged(this, OUT_OF_SERVICE);
            return;
        }
        // An interval below 1 gives one fix a second here, unlike JSR-179, where -1 means the
        // provider default and 0 means state changes only; timeout and maxAge are ignored.
        final long period = Math.max(1, interval) * 1000L;
        replay = new Thread("phone GPS") {
            public void run() {
                listener.providerStateChanged(LocationProvider.this, AVAILABLE);
                try {
                    for (int i = 0; !isInterrupted(); i = (i + 1) % fixes.size()) {
                        Thread.sleep(period);
                        listener.locationUpdated(LocationProvider.this, new Location(fixes.get(i)));
                    }
                } catch (InterruptedException e) {
                    // a new or null listener ends the replay
                }
            }
        };
        replay.setDaemon(true);
        replay.start();
    }

    /** Aborts pending getLocation calls; this stand-in has none, and the listener stays. */
    public synchronized void reset() {
    }

    private static List<String> readFixes(String path) throws IOException {
        List<String> fixes = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "US-ASCII"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("$GPRMC")) {
                    fixes.add(line);
                }
            }
        } finally {
            in.close();
        }
        if (fixes.isEmpty()) {
            throw new IOException("No $GPRMC sentence in " + path);
        }
        return fixes;
    }
}
