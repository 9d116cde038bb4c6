package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 and 11: the guide starts on its main screen and Quit ends it. This phone has no
 * Bluetooth, and the scan goes on trying.
 */
public class StartTest {
    @Test
    public void startsThenQuits() throws Exception {
        Phone.start();
        Phone.expect("Playing: start.amr");
        // 76 bytes less the 6-byte header leave 70 one-byte frames, and 70 × 20 ms = 1400 ms.
        Phone.expect("AMR ended: 76 bytes, 1400 ms");
        Phone.expect("Bluetooth scanning");
        Phone.expect("Playing: bterror.amr");
        // A second scan round has begun, yet the failed first round played bterror only once.
        Phone.expect("Bluetooth scanning", 15);
        assertEquals("a failed round is shown once", 1, Phone.count("Playing: bterror.amr"));
        assertEquals(Arrays.asList("Quit"), Phone.commands());
        MIDlet guide = MIDletBridge.getCurrentMIDlet();
        assertEquals(Ariadna.class.getName(), guide.getClass().getName());

        Phone.command("Quit");
        Phone.expect("destroyMIDletContext");
        assertNull(MIDletBridge.getMIDletContext(guide));
    }
}
