/*
 * Unit checks, with no emulator, of PositionVO's coordinate parsing, GPSPositionHandler.distance,
 * and LineReader's assembly of lines across reads.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pl.obrodex.ariadna.event.handlers.GPSPositionHandler;
import pl.obrodex.ariadna.gps.PositionVO;
import pl.obrodex.ariadna.resources.LineListener;
import pl.obrodex.ariadna.resources.LineReader;

/** The rules GPS positions rest on: coordinates, distance, and NMEA lines cut across reads. */
public class GpsRulesTest {
    @Test
    public void coordinatesAndDistance() {
        PositionVO point = new PositionVO("5213.5000", "02100.5000", 100);
        // "5213.5000" becomes 52135000: the digits with the decimal point taken out, four decimals
        // kept.
        assertEquals(52135000, point.getLat());
        assertEquals(21005000, point.getLon());
        // "5213" has no decimal part and gives a latitude of 0.
        assertEquals(0, new PositionVO("5213", "02100.5", 0).getLat());
        PositionVO me = new PositionVO(true, "5213.4950", "02100.3000");
        // Latitude differs by 52135000 - 52134950 = 50 and longitude by 21005000 - 21003000 =
        // 2000; distance returns the larger.
        assertEquals("the larger of the two differences", 2000, GPSPositionHandler.distance(me, point));
    }

    @Test
    public void linesAreAssembledAcrossReads() throws Exception {
        final List<String> lines = new ArrayList<String>();
        LineReader reader = new LineReader(new LineListener() {
            public void acceptLine(String line) {
                lines.add(line);
            }
        });
        ByteArrayInputStream in = new ByteArrayInputStream("$GPGGA,1\r\n$GPRMC,2\r\n$GP".getBytes());
        // The first 12 bytes are "$GPGGA,1\r\n$G": one line completes with "\r" dropped, and "$G"
        // waits.
        assertEquals(12, reader.read(in, 12));
        assertEquals(1, lines.size());
        // The last 11 bytes "PRMC,2\r\n$GP" finish the second line; "$GP" stays unreported.
        assertEquals(11, reader.read(in, 12));
        // At end of stream read returns -1 and its loop runs no times, so no line is delivered.
        assertEquals(-1, reader.read(in, 12));
        assertEquals("$GPGGA,1", lines.get(0));
        assertEquals("$GPRMC,2", lines.get(1));
        assertEquals(2, lines.size());
    }
}
