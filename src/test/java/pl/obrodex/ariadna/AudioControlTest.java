/*
 * Drives the guide in MicroEmulator with no Bluetooth and checks volume, pause, repeat and queue
 * replacement through its log and its drawn screen. Phone.expect consumes log lines in order, so
 * each expect only matches output after the previous match, and logged looks only past that match.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: volume, pause and repeat while a description plays. */
public class AudioControlTest {
    /**
     * The asserts treat this as the bar's length at full volume; one DOWN gives BAR * 95 / 100 in
     * integer division.
     */
    private static final int BAR = Screen.WIDTH - 6;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithoutBluetooth();
    }

    @Test
    public void volumePauseAndRepeat() throws Exception {
        Phone.code("1");
        Phone.expect("AMR playing: 156 bytes, 3000 ms");
        Phone.press(Canvas.UP);
        assertEquals("the volume stays at 100", BAR, Screen.volumeBar(Phone.screen()));
        Phone.press(Canvas.DOWN);
        assertEquals(BAR * 95 / 100, Screen.volumeBar(Phone.screen()));
        // Twenty presses in steps of 5 from 95 would reach -5, so the next assert shows the volume
        // is held at 5.
        for (int i = 0; i < 20; i++) Phone.press(Canvas.DOWN);
        assertEquals("the volume stops at 5", BAR * 5 / 100, Screen.volumeBar(Phone.screen()));

        Phone.press(Canvas.RIGHT);
        int[] paused = Phone.screen();
        assertTrue("the pause sign has a white stripe between black ones", Screen.dark(paused, 0.44, 0.47) > 0
                && Screen.dark(paused, 0.48, 0.52) == 0 && Screen.dark(paused, 0.53, 0.56) > 0);
        // Longer than the 3000 ms the clip lasts, so an unpaused clip would have logged its end by
        // now.
        Thread.sleep(3500);
        assertFalse("paused, the description does not end", Phone.logged("AMR ended: 156 bytes"));
        Phone.press(Canvas.RIGHT);
        assertTrue("the play sign is drawn", Screen.dark(Phone.screen(), 0.48, 0.52) > 0);
        Phone.expect("AMR playing: 156 bytes, 3000 ms from");
        Phone.expect("AMR ended: 156 bytes");

        Phone.press(Canvas.LEFT);
        Phone.expect("Playing: e01.amr", 5);
        Phone.expect("AMR ended: 156 bytes");
    }

    @Test
    public void newRequestReplacesTheQueue() throws Exception {
        Phone.code("2");
        Phone.expect("AMR playing: 136 bytes");
        // Code 1 arrives while exhibit 2's first clip plays; its later parts must not follow.
        Phone.code("1");
        Phone.expect("AMR ended: 156 bytes");
        Thread.sleep(1000);
        assertFalse("the rest of exhibit 2 is dropped", Phone.logged("Playing: e02b.amr"));
    }
}
