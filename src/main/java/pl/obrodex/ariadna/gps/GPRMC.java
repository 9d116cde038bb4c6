/*
 * Parses an NMEA RMC sentence into a fix flag and raw latitude and longitude, then posts a GPS_FIX
 * event followed by a GPS_POSITION event carrying a PositionVO. Text before "$GPRMC" and from the
 * next "*" on is dropped, so a block of several sentences yields only its first RMC sentence.
 */
package pl.obrodex.ariadna.gps;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.CodingUtil;
import pl.obrodex.ariadna.util.Logger;

public class GPRMC {
    private static final String DELIM = ",";
    private final EventHandler eventHandler;
    private static final String ASTERIX = "*";
    private static final int GPRMC_FIX = 2;
    private static final int GPRMC_DATE_POSITION = 9;
    private static final int LAT_POSITION = 3;
    private static final int LON_POSITION = 5;

    public GPRMC(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void decode(String line) {
        int pos = line.indexOf("$GPRMC");
        if (pos != -1) {
            line = removeChecksum(line.substring(pos));
            try {
                int cnt = CodingUtil.countFields(line, DELIM, 0);
                // When the counted fields are fewer than nine, nothing is posted.
                if(cnt < GPRMC_DATE_POSITION) return;
                String[] cmd = CodingUtil.readFields(line, DELIM, 0, GPRMC_DATE_POSITION);
                boolean fix = getFix(cmd);
                // Only fields 2, 3 and 5 are used, and an empty coordinate field becomes 0 in
                // PositionVO.
                PositionVO posVO = new PositionVO(fix, cmd[LAT_POSITION], cmd[LON_POSITION]);
                eventHandler.add(new Event(Event.GPS_FIX, new Boolean(fix)));
                eventHandler.add(new Event(Event.GPS_POSITION, posVO));
            } catch (Exception e) {
                Logger.error("GPRMC.decode", e);
            }
        }
    }

    private boolean getFix(String[] rmcCmd) {
        return "A".equals(rmcCmd[GPRMC_FIX]);
    }

    private String removeChecksum(String str) {
        return CodingUtil.cutTo(str, ASTERIX);
    }
}
