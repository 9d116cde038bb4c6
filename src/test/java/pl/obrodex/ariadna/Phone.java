package pl.obrodex.ariadna;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the phone. It runs the guide's jar in MicroEmulator in this JVM, as the README's
 * run does, presses its keys and commands, and reads what it logs.
 */
public final class Phone {
    /**
     * LOG holds every line the guide has printed since it started, in order. read is the index
     * after the last line expect found, and it is shared by all tests in this JVM.
     */
    private static final List<String> LOG = new ArrayList<String>();
    private static int read;

    private Phone() {
    }

    /** Starts the guide, its record stores in memory; each property is name=value. */
    public static void start(String... properties) throws Exception {
        launch("memory", properties);
    }

    /** Starts the guide with its record stores in files under user.home, kept for its next start. */
    public static void startKeepingStorage(String... properties) throws Exception {
        launch("file", properties);
    }

    private static void launch(String recordStores, String[] properties) throws Exception {
        for (String property : properties) {
            // The split is at the first '=' only, so a value may itself contain '='.
            String[] pair = property.split("=", 2);
            // Properties are set before Headless.main, so the guide can read them when it starts.
            System.setProperty(pair[0], pair[1]);
        }
        final PrintStream console = System.out;
        // Everything printed still reaches the real console and is also cut into lines here, with
        // autoflush on.
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public void write(int b) {
                console.write(b);
                synchronized (LOG) {
                    if (b == '\n') {
                        LOG.add(line.toString());
                        line.setLength(0);
                        LOG.notifyAll();
                    } else if (b != '\r') {
                        // Each byte becomes one char, so a character encoded in several bytes
                        // appears as several chars.
                        line.append((char) (b & 0xFF));
                    }
                }
            }
        }, true));
        Headless.main(new String[] { "--rms", recordStores, "target/ariadna.jar" });
    }

    /**
     * Waits up to seconds for a line that contains text, after the last one found, and returns
     * it.
     */
    public static String expect(String text, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (LOG) {
            while (true) {
                // Scanning resumes at read. After a miss read stands at the log's size, so no line
                // is scanned twice.
                for (; read < LOG.size(); read++) {
                    if (LOG.get(read).contains(text)) {
                        // read moves past the match, so the next expect only sees later lines.
                        // Expects must therefore follow the order in which lines are logged.
                        return LOG.get(read++);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No \"" + text + "\" logged within " + seconds + " s");
                }
                // The wait ends on each new line or at the deadline.
                LOG.wait(left);
            }
        }
    }

    /**
     * Starts the guide with no Bluetooth stack and waits until its first scan has failed and
     * played bterror, so that no sound of that breaks into a test.
     */
    public static void startWithoutBluetooth() throws Exception {
        start();
        expect("Playing: bterror.amr", 30);
        expect("AMR ended: 46 bytes");
    }

    public static String expect(String text) throws InterruptedException {
        return expect(text, 20);
    }

    /** Whether a line with text was logged since the last line found. */
    public static boolean logged(String text) {
        synchronized (LOG) {
            // This looks from read onward and leaves read where it is.
            for (int i = read; i < LOG.size(); i++) {
                if (LOG.get(i).contains(text)) return true;
            }
            return false;
        }
    }

    /** How many lines with text were logged so far. */
    public static int count(String text) {
        synchronized (LOG) {
            int count = 0;
            // This counts over the whole log and ignores read.
            for (String line : LOG) {
                if (line.contains(text)) count++;
            }
            return count;
        }
    }

    /** Presses keypad keys: digits, '*' and '#'. */
    public static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // MIDP key codes for digits, '*' and '#' equal their characters, so each char serves
            // as its key code.
            display().keyPressed(keys.charAt(i));
            display().keyReleased(keys.charAt(i));
        }
    }

    /** Presses the key of a game action, such as Canvas.UP. */
    public static void press(int gameAction) {
        // This works only on a Canvas; any other screen fails with ClassCastException.
        int keyCode = ((Canvas) current()).getKeyCode(gameAction);
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Types a code and waits until the guide takes it (2 s after the last key). */
    public static void code(String keys) throws InterruptedException {
        type(keys);
        // The 10 s allow for the guide's 2 s wait after the last key.
        expect("Exhibit: \"" + keys + "\"", 10);
    }

    /**
     * Starts the GPS with no receiver saved (#8), picks the receiver among the devices found and
     * chooses the command.
     */
    public static void pickReceiver(String address, String command) throws Exception {
        type("#8");
        expect("Unknown GPS BT address, searching", 10);
        expect("BT search completed", 30);
        // This gives the list of found devices time to be shown.
        Thread.sleep(1000);
        javax.microedition.lcdui.List devices = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < devices.size(); i++) {
            // Devices are matched by a substring of their entry. With no match the selection is
            // left unchanged.
            if (devices.getString(i).contains(address)) devices.setSelectedIndex(i, true);
        }
        command(command);
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** The labels of the current screen's commands. */
    public static List<String> commands() throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Object command : commandsOf(current())) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    /** Chooses a command of the current screen and gives the guide a moment to act on it. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        for (Object command : commandsOf(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, screen);
                // This gives the guide time to act before the next step.
                Thread.sleep(500);
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + screen);
    }

    /** The main screen as drawn once the guide has handled what came before, as RGB pixels. */
    public static int[] screen() throws InterruptedException {
        // This lets the guide handle earlier keys and events before the screen is drawn.
        Thread.sleep(500);
        Canvas canvas = (Canvas) current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        display().paint(image.getGraphics());
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        // Alpha is cleared, so pixels compare as plain RGB.
        for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    /** The screen's commands, with a list's select command. */
    private static List<Object> commandsOf(Displayable screen) throws Exception {
        // getCommands and selCommand are not public, so they are reached by reflection.
        java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        List<Object> commands = new ArrayList<Object>((Vector<?>) getCommands.invoke(screen));
        if (screen instanceof javax.microedition.lcdui.List) {
            java.lang.reflect.Field select = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            // A list keeps its select command apart from the others, so it is added here for
            // command() to find.
            commands.add(select.get(screen));
        }
        return commands;
    }

    private static DisplayAccess display() {
        // This is only valid once Headless.main has started the guide.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}
