/*
 * Starts the phone without Bluetooth once for the class, then drives the service menu in one test:
 * a code before unlocking, the unlock sequence, then each menu entry in turn. Each step is checked
 * by the console lines it prints, the title of the screen it opens, or the commands left on the
 * main screen.
 */
package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: the hidden service menu, behind its unlock sequence. With no Bluetooth, its *6 download
 * (job 7) ends in the error sound.
 */
public class ServiceMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithoutBluetooth();
    }

    @Test
    public void unlocksOnlyInOrderThenServes() throws Exception {
        // Before the sequence is entered, *7 is refused with the error sound.
        Phone.code("*7");
        Phone.expect("Playing: error.amr");
        Phone.code("##");
        Phone.code("**");
        Phone.code("**");
        Phone.code("##");
        Phone.code("*7");
        Phone.code("**");

        Phone.type("*7");
        Phone.expect("*8 Remove exit", 10);
        Phone.expect("Ariadna");
        Phone.expect("1.0.0");

        Phone.type("*1");
        Phone.expect("Log window activated", 10);
        // The waits give the display time to switch before its title is read.
        Thread.sleep(500);
        assertEquals("Zapis logowania", Phone.current().getTitle());
        Phone.command("Wyjdź");
        Phone.type("*2");
        Thread.sleep(3000);
        assertEquals("Współrzędne", Phone.current().getTitle());
        Phone.command("Wstecz");
        // Leaving a form returns to the main canvas.
        assertTrue(Phone.current() instanceof Canvas);

        Phone.type("*3");
        Thread.sleep(3000);
        assertEquals("Bluetooth", Phone.current().getTitle());
        Phone.command("Wyjdź");
        assertTrue(Phone.current() instanceof Canvas);

        Phone.type("*5");
        Phone.expect("End of list", 10);
        Phone.type("*6");
        Phone.expect("No urls found!", 30);
        Phone.expect("Playing: cnnerror.amr");
        Phone.type("*8");
        Thread.sleep(3000);
        // After *8 the main screen shows no commands at all, not even Quit.
        assertTrue(Phone.commands().isEmpty());
    }
}
