/*
 * Starts the guide with the location property set and an NMEA route file, and follows the exhibits
 * its fixes make current. It then opens the service menu with the code steps and *2, reads the
 * coordinates form, and after #5 checks that the count of fix log lines stops growing.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5 with the phone's own GPS until #5 stops it, and the GPS readings of the service menu (*2). */
public class PhoneGpsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("microedition.location.version=1.0", "location.route=stubs/route/museum-walk.nmea");
    }

    @Test
    public void fixesMakeExhibitsCurrent() throws Exception {
        Phone.expect("Internal GPS", 20);
        Phone.expect("GPS Active: true");
        Phone.expect("Exhibit found: 11", 30);
        Phone.expect("Exhibit reset", 30);
        Phone.expect("Exhibit found: 12", 30);
        Phone.expect("Exhibit reset", 30);
        Phone.expect("Exhibit found: 11", 40);

        for (String step : new String[] { "**", "##", "**" }) Phone.code(step);
        Phone.type("*2");
        Phone.expect("Exhibit found", 40);
        Thread.sleep(500);
        Form locator = (Form) Phone.current();
        assertEquals("Współrzędne", locator.getTitle());
        // The form's third item is expected to read "Y".
        assertEquals("Y", ((StringItem) locator.get(2)).getText());
        String exhibit = ((StringItem) locator.get(4)).getText();
        // Either exhibit may be current, as the route makes 11 and 12 current in turn.
        assertTrue(exhibit, exhibit.equals("11") || exhibit.equals("12"));

        Phone.command("Wstecz");
        Phone.type("#5");
        Phone.expect("GPS Active: false");
        Thread.sleep(1000);
        // Counted a second after the GPS stops, so lines already on their way are included; the 6
        // s wait then must add none.
        int fixes = Phone.count("Nearest: ") + Phone.count("In radius: ");
        Thread.sleep(6000);
        assertEquals("no fixes after #5", fixes, Phone.count("Nearest: ") + Phone.count("In radius: "));
    }
}
