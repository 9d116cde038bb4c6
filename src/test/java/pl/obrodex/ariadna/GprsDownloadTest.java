/*
 * Runs the museum with only the beacon entries containing "|1" and content lacking e07.amr, and
 * checks #9's HTTP downloads through the log and the record store list. The first run stops at the
 * missing file with 4 of 9 available; after the file is restored a second run needs 5 and
 * completes, and a third #9 plays allmsg.amr.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: #9 fetches the missing files over HTTP from the guide's content address. */
public class GprsDownloadTest {
    private static MuseumProcess museum;
    private static Path content;

    @BeforeClass
    public static void start() throws Exception {
        content = MuseumProcess.contentWithout("e07.amr");
        Path bt = MuseumProcess.beacons("|1");
        museum = new MuseumProcess("museum.bt=" + bt, "museum.content=" + content);
        Phone.start(museum.phoneSettings());
        // Waiting for exhibit 1 here makes sure the guide has handled its first beacon before the
        // test types.
        Phone.expect("Exhibit found: 1", 40);
    }

    @AfterClass
    public static void close() {
        museum.close();
    }

    @Test
    public void fetchesFileByFileAndStopsAtAMissingOne() throws Exception {
        Phone.type("#9");
        Phone.expect("Playing: cnninit.amr", 30);
        Phone.expect("URL: http://content.example/guide/2010/Ariadna/");
        Phone.expect("e03.amr", 10);
        Phone.expect("Available: 4/9", 30);
        Phone.expect("Saving download status: false");
        Thread.sleep(1000);
        // cnnerror.amr plays once, for the single failed run.
        assertEquals(1, Phone.count("Playing: cnnerror.amr"));
        List<String> stores = Arrays.asList(RecordStore.listRecordStores());
        // Stores are named after the file plus "_$_1"; e06.amr has one, while e07.amr, missing on
        // the server, leaves none.
        assertTrue(stores.toString(), stores.contains("e06.amr_$_1"));
        assertFalse("no part of the missing file is kept", stores.contains("e07.amr_$_1"));

        MuseumProcess.restore(content, "e07.amr");
        Phone.type("#9");
        // 9 - 4 = 5: only the files not stored in the first run are requested.
        Phone.expect("To download: 5 file(s)", 30);
        Phone.expect("Available: 5/5", 30);
        Phone.expect("Saving download status: true");
        Phone.code("7");
        Phone.expect("Storage available for e07.amr");

        Phone.type("#9");
        Phone.expect("Playing: allmsg.amr", 10);
    }
}
