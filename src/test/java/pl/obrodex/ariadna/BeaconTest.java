/*
 * Starts the museum with a dwell setting of 20 and lets its beacons make exhibits current, each
 * expected line matched in log order within 40 s.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: walking among the museum's beacons makes each listed exhibit current once. */
public class BeaconTest {
    private static MuseumProcess museum;

    @BeforeClass
    public static void start() throws Exception {
        museum = new MuseumProcess("museum.dwell=20");
        Phone.start(museum.phoneSettings());
    }

    @AfterClass
    public static void close() {
        museum.close();
    }

    @Test
    public void beaconsMakeExhibitsCurrent() throws Exception {
        Phone.expect("Exhibit found: 1", 40);
        Phone.expect("Playing: e01.amr");
        assertTrue("its code is drawn", Screen.dark(Phone.screen(), 0.45, 0.55) > 0);
        Phone.expect("Exhibit found: 2", 40);
        Phone.expect("Playing: e02a.amr");
        Phone.expect("Exhibit found: 3", 40);
        // Exhibits 3 and 4 are checked only through this log line, not through playback.
        Phone.expect("3 is forbidden; 4 disabled", 40);
        Phone.expect("Exhibit found: 4", 40);
        // count scans the whole log, not just past the last match, so this proves exhibit 1 was
        // found once.
        assertEquals("an exhibit is not repeated while it stays current", 1, Phone.count("Exhibit found: 1"));
    }
}
