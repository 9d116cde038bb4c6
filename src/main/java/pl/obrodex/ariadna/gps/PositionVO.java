/*
 * Holds a position as fixed-point integers, with a fix flag and an optional radius. Latitude and
 * longitude keep the NMEA ddmm.mmmm digits scaled by 10^4. The string constructors parse through
 * latLonStoI, and the boolean one leaves rad at 0.
 */
package pl.obrodex.ariadna.gps;

import pl.obrodex.ariadna.util.CodingUtil;

public class PositionVO {
    boolean fix;
    /**
     * Fixed-point values; rad is set only by the first two constructors.
     */
    public int lat, lon, rad;
    static final int BEFORE = 3;
    static final int AFTER = 4;
    static final int BASE_N = 4;
    static final int BASE_POW = 10 * 10 * 10 * 10;

    public PositionVO(String lat, String lon, int rad) {
        this.lat = latLonStoI(lat);
        this.lon = latLonStoI(lon);
        this.rad = rad;
    }

    /**
     * Integer and fraction parts are read separately and up to 4 fraction digits are kept, so
     * "5213.1234" becomes 52131234. A shorter fraction is padded: "12.5" gives 125000. A
     * string without a dot gives 0.
     */
    private static int latLonStoI(String str) {
        int pos = str.indexOf('.');
        // An empty field, as in a sentence without a fix, lands here and yields 0.
        if (pos == -1) return 0;
        String before = str.substring(0, pos);
        // Extra digits are cut, not rounded: "12.345678" keeps "3456".
        String after = str.substring(pos + 1, Math.min(pos + 1 + AFTER, str.length()));
        int fraction = Integer.parseInt(after) * CodingUtil.pow10(AFTER - after.length());
        // A longitude up to "17959.9999" gives 179599999, well inside int range.
        return Integer.parseInt(before) * BASE_POW + fraction;
    }

    public PositionVO(int lat, int lon, int rad) {
        this.lat = lat;
        this.lon = lon;
        this.rad = rad;
    }

    public PositionVO(boolean fix, String lat, String lon) {
        this.fix = fix;
        this.lat = latLonStoI(lat);
        this.lon = latLonStoI(lon);
    }

    public boolean isFix() {
        return fix;
    }

    public int getLat() {
        return lat;
    }

    public int getLon() {
        return lon;
    }

    public int getRad() {
        return rad;
    }

    public String toString() {
        return new StringBuffer()
                .append(fix ? "Y " : "N ")
                .append(lat).append(" ")
                .append(lon).append(" ")
                .append(rad)
                .toString();
    }
}
