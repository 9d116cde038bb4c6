/*
 * Starts the museum with content lacking e07.amr and with only the beacon entries containing "|5,"
 * or "|+,", then follows the guide's downloads through its log. The first request, for 9 files,
 * fails on the missing file; after the code steps the "+" beacon asks for the 1 file left and
 * fails again; once the file is restored, *6 completes it. The stored file then plays, and *5, *3
 * and *4 are used on the stored record stores and the detector form.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7, and the storage part of job 9: downloads over Bluetooth from the museum's content
 * server, started by a beacon that names it, by the "+" beacon and by *6.
 */
public class DownloadTest {
    private static final String SERVER = "00A0B1C200FF";
    private static MuseumProcess museum;
    private static Path content;

    @BeforeClass
    public static void start() throws Exception {
        // Without e07.amr the test expects the guide to log "Invalid file size: 0" and save the
        // download as incomplete.
        content = MuseumProcess.contentWithout("e07.amr");
        Path bt = MuseumProcess.beacons("|5,", "|+,");
        museum = new MuseumProcess("museum.dwell=30", "museum.bt=" + bt, "museum.content=" + content);
        Phone.start(museum.phoneSettings());
    }

    @AfterClass
    public static void close() {
        museum.close();
    }

    @Test
    public void downloadsTheMissingFiles() throws Exception {
        Phone.expect("Exhibit found: 5", 40);
        Phone.expect("Sending request for 9 file(s)", 30);
        Phone.expect("Invalid file size: 0");
        Phone.expect("Saving download status: false");
        Thread.sleep(1000);
        assertTrue(Phone.count("Playing: cnnerror.amr") > 0);
        // code waits for each step's "Exhibit:" log line before the next step is typed.
        for (String step : new String[] { "**", "##", "**" }) Phone.code(step);

        Phone.expect("\"00A0B1C20006\" -> +", 60);
        Phone.expect("Sending request for 1 file(s)", 30);
        Phone.expect("Saving download status: false");
        // restore copies the file into both the en and pl folders, replacing any present.
        MuseumProcess.restore(content, "e07.amr");
        Phone.type("*6");
        Phone.expect("Sending request for 1 file(s)", 30);
        Phone.expect("Saving download status: true");
        Thread.sleep(1000);
        assertTrue(Phone.count("Playing: allmsg.amr") > 0);
        assertFalse("the + entry is no exhibit", Phone.logged("Exhibit found: +"));

        Phone.code("7");
        Phone.expect("Storage available for e07.amr");
        Phone.expect("AMR playing: 126 bytes, 2400 ms");
        Phone.expect("Have already all files", 40);

        Phone.type("*5");
        Phone.expect("e07.amr_$_1 ", 10);
        Phone.expect("End of list");
        Phone.type("*3");
        Phone.expect("\"" + SERVER + "\" -> null", 40);
        Thread.sleep(1000);
        Form detector = (Form) Phone.current();
        List<String> found = new ArrayList<String>();
        // Each item is read as label plus text, so the server's entry is matched as its address
        // followed by " N/A".
        for (int i = 0; i < detector.size(); i++) {
            StringItem item = (StringItem) detector.get(i);
            found.add(item.getLabel() + item.getText());
        }
        assertEquals(true, found.contains(SERVER + " N/A"));
        Phone.command("Wyjdź");
        Phone.type("*4");
        Phone.expect("Deleted", 10);
        Phone.type("*5");
        Phone.expect("End of list", 10);
        // count scans the whole log, so one matching line means the second *5 listing no longer
        // showed the store after *4.
        assertEquals(1, Phone.count("e07.amr_$_1 "));
    }
}
