package pl.obrodex.ariadna;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the museum stand-in (stubs/) in a process of its own, on free loopback ports, and
 * the settings that point the guide's phone at it.
 */
final class MuseumProcess {
    /**
     * Both ports are chosen before the start, so phoneSettings can point the guide at them.
     */
    final int rmiPort = freePort();
    final int httpPort = freePort();
    private final Process process;
    private final List<String> output = new ArrayList<String>();

    /** Starts the museum; each setting is name=value, such as museum.dwell=20. */
    MuseumProcess(String... settings) throws Exception {
        List<String> command = new ArrayList<String>();
        // The museum runs on the same Java as the tests, found through java.home.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Dbluecove.emu.rmiRegistryPort=" + rmiPort);
        command.add("-Dmuseum.http=" + httpPort);
        for (String setting : settings) command.add("-D" + setting);
        command.add("-cp");
        command.add("target/lib/ariadna-stubs.jar:target/lib/bluecove.jar:target/lib/bluecove-emu.jar");
        command.add("museum.Museum");
        // Errors are merged into the output, so await sees them too and every byte the museum
        // writes is drained by the one reader.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This thread reads the museum's lines until it closes, echoes them, and wakes await on
        // each one.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        System.out.println("museum: " + line);
                        synchronized (output) {
                            output.add(line);
                            output.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // the museum closed
                }
            }
        }.start();
        // The constructor returns only once the museum has said it is open, or fails after 30 s.
        await("Museum open", 30);
    }

    /** The guide's settings for its Bluetooth and its web content address. */
    String[] phoneSettings() {
        return new String[] { "bluecove.stack=emulator", "bluecove.emu.rmiRegistryHost=127.0.0.1",
                "bluecove.emu.rmiRegistryPort=" + rmiPort, "http.proxyHost=127.0.0.1", "http.proxyPort=" + httpPort };
    }

    void await(String text, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (output) {
            // wait can return early or for some other line, so the text is checked again each
            // time.
            while (!said(text)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("The museum did not say \"" + text + "\"");
                output.wait(left);
            }
        }
    }

    /**
     * This looks at every line from the start, so unlike Phone.expect the same line can be found
     * again.
     */
    boolean said(String text) {
        synchronized (output) {
            for (String line : output) {
                if (line.contains(text)) return true;
            }
            return false;
        }
    }

    /** A copy of the museum's content folders without one file, for the setting museum.content. */
    static Path contentWithout(String name) throws IOException {
        Path content = Files.createTempDirectory("content");
        for (String language : new String[] { "en", "pl" }) {
            Files.createDirectories(content.resolve(language));
            for (File file : new File("stubs/content", language).listFiles()) {
                // Only the one named file is left out, in both languages.
                if (!file.getName().equals(name)) Files.copy(file.toPath(), content.resolve(language).resolve(file.getName()));
            }
        }
        return content;
    }

    /** Puts the file back into such a copy. */
    static void restore(Path content, String name) throws IOException {
        for (String language : new String[] { "en", "pl" }) {
            // REPLACE_EXISTING lets a file be restored over one that is already present.
            Files.copy(new File("stubs/content/" + language, name).toPath(), content.resolve(language).resolve(name),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The guide's beacon entries that contain any of the parts, for the setting museum.bt. */
    static Path beacons(String... parts) throws IOException {
        List<String> walk = new ArrayList<String>();
        for (String line : Files.readAllLines(new File("src/main/resources/bt").toPath())) {
            for (String part : parts) {
                if (line.contains(part)) {
                    walk.add(line);
                    // A line that matches several parts is taken once, and lines keep the order of
                    // the bt file.
                    break;
                }
            }
        }
        return Files.write(Files.createTempFile("bt", ""), walk);
    }

    /** Holds the museum still (SIGSTOP), or lets it go on (SIGCONT): a connection then waits. */
    void hold(boolean still) throws Exception {
        // waitFor returns once kill has run, so the signal has been sent before hold returns.
        new ProcessBuilder("sh", "-c", "kill -" + (still ? "STOP " : "CONT ") + process.pid()).start().waitFor();
    }

    void close() {
        process.destroy();
    }

    private static int freePort() {
        try {
            // Port 0 lets the system pick a free port. It is released here so the museum can bind
            // it, and getLocalPort still reports it after close.
            ServerSocket socket = new ServerSocket(0);
            socket.close();
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
