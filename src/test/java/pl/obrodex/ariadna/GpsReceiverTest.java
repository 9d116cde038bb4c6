/*
 * Uses the museum's emulated Bluetooth with the beacon entries containing "|1" and picks the GPS
 * receiver from a device search, first with the command Anuluj and then with Zapisz. Once saved,
 * the receiver's fixes make exhibits 11 and 12 current; after #5 stops the GPS, #8 connects to it
 * again.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 5: choosing the Bluetooth GPS receiver, and the exhibits its fixes make current. */
public class GpsReceiverTest {
    private static final String RECEIVER = "00A0B1C200EE";
    private static MuseumProcess museum;

    @BeforeClass
    public static void start() throws Exception {
        Path bt = MuseumProcess.beacons("|1");
        museum = new MuseumProcess("museum.bt=" + bt);
        Phone.start(museum.phoneSettings());
        Phone.expect("Exhibit found: 1", 40);
    }

    @AfterClass
    public static void close() {
        museum.close();
    }

    @Test
    public void choosesTheReceiverAndFollowsItsFixes() throws Exception {
        // pickReceiver types #8, waits for the search to complete and chooses the command on the
        // device list.
        Phone.pickReceiver(RECEIVER, "Anuluj");
        assertTrue("Cancel returns to the main screen", Phone.current() instanceof Canvas);
        Phone.pickReceiver(RECEIVER, "Zapisz");
        Phone.expect("Using: btspp://" + RECEIVER + ":1", 10);
        Phone.expect("Exhibit found: 11", 30);
        Phone.expect("Playing: e11.amr");
        Phone.expect("Exhibit reset", 30);
        Phone.expect("Exhibit found: 12", 30);

        Phone.type("#5");
        Phone.expect("Shutting down GPS", 10);
        Phone.expect("GPS Active: false", 10);
        Phone.type("#8");
        Phone.expect("Using: btspp://" + RECEIVER + ":1", 10);
        // logged looks only past the last matched line, so the search messages of pickReceiver
        // earlier do not count.
        assertFalse("the saved receiver is used", Phone.logged("Unknown GPS BT address"));
    }
}
