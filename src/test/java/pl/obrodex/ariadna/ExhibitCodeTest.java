/*
 * Types exhibit codes on the guide with no Bluetooth and checks its log and the drawn digits, then
 * round-trips keys through DisplayHandler's encoding.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.obrodex.ariadna.event.handlers.DisplayHandler;

/** Job 2: a typed exhibit code plays its description; the codes' keypad encoding. */
public class ExhibitCodeTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithoutBluetooth();
    }

    @Test
    public void typedCodesPlay() throws Exception {
        Phone.type("2");
        assertTrue("the digit is shown", Screen.dark(Phone.screen(), 0.45, 0.55) > 0);
        Phone.expect("Exhibit: \"2\"", 10);
        Phone.expect("AMR playing: 136 bytes");
        Phone.expect("AMR ended: 136 bytes");
        // A second clip of 96 bytes follows the 136-byte one, so exhibit 2's description has more
        // than one part.
        Phone.expect("AMR playing: 96 bytes");

        Phone.type("11");
        int[] screen = Phone.screen();
        assertTrue("two digits are shown", Screen.dark(screen, 0.35, 0.45) > 0 && Screen.dark(screen, 0.55, 0.65) > 0);
        Phone.expect("Exhibit: \"11\"", 10);
        Phone.expect("AMR playing: 126 bytes");

        // The test expects code 99 to play error.amr rather than a description.
        Phone.code("99");
        Phone.expect("Playing: error.amr");
        Phone.type("*");
        Phone.expect("Playing: help.amr", 10);
    }

    @Test
    public void keysEncodeAndDecode() {
        assertEquals("1", DisplayHandler.decode(DisplayHandler.encode('1')));
        assertEquals("0", DisplayHandler.decode(DisplayHandler.encode('0')));
        assertEquals("12", DisplayHandler.decode(DisplayHandler.encode('1', '2')));
        assertEquals("*#", DisplayHandler.decode(DisplayHandler.encode('*', '#')));
        // A leading '0' drops out on decode, so '0' then '5' comes back as "5".
        assertEquals("5", DisplayHandler.decode(DisplayHandler.encode('0', '5')));
        // encodeExhibit(42) must equal the encoding of its two digits in order.
        assertEquals(DisplayHandler.encode('4', '2'), DisplayHandler.encodeExhibit(42));
    }
}
