package pl.obrodex.ariadna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 10: settings and storage last from one run of the guide to the next. The guide runs three
 * times, each in a process of its own (this class's main), with its record stores in files in one
 * home folder, as the README's run keeps them.
 */
public class RestartTest {
    private static final String RECEIVER = "00A0B1C200EE";
    /** The size of a long e03.amr, so that the guide can be switched off while it arrives. */
    private static final int SIZE = 4 * 1024 * 1024 + 6;

    @Test
    public void keepsTheReceiverAllFilesAndTheIncompleteDownload() throws Exception {
        Path content = MuseumProcess.contentWithout("e03.amr");
        byte[] clip = new byte[SIZE];
        // The clip starts with "#!AMR\n", the AMR file header, and is 6 + 4 MiB = 4194310 bytes
        // long.
        Arrays.fill(clip, (byte) 0x7C);
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, clip, 0, 6);
        for (String language : new String[] { "en", "pl" }) Files.write(content.resolve(language).resolve("e03.amr"), clip);
        MuseumProcess museum = new MuseumProcess("museum.bt=" + MuseumProcess.beacons("|5,"), "museum.content=" + content);
        Path home = Files.createTempDirectory("home");
        try {
            Process first = guide(home, museum, "download");
            Path log = home.resolve("download.log");
            // The test polls the first run's log every 100 ms, at most 1200 times, which is 120 s.
            for (int i = 0; !new String(Files.readAllBytes(log)).contains("Storage for: " + SIZE); i++) {
                assertTrue("e03.amr is on its way", i < 1200);
                Thread.sleep(100);
            }
            // The museum holds still mid-file, so that the guide is switched off between two writes.
            Thread.sleep(300);
            museum.hold(true);
            Thread.sleep(1000);
            // destroyForcibly ends the guide at once, so it gets no chance to finish writing the
            // file.
            first.destroyForcibly().waitFor();
            // The museum is released only after the guide is gone, so the later runs find it
            // serving again.
            museum.hold(false);
            System.out.println(new String(Files.readAllBytes(log)));
            // This is the record store file as the emulator keeps it under user.home. It must be
            // shorter than the clip.
            long stored = Files.size(home.resolve(".microemulator/suite-Ariadna/e03.amr_$_1.rs"));
            assertTrue("part of e03.amr is stored: " + stored, stored < SIZE);

            // The runs go one after another on the same home folder. "again" finishes the download
            // and saves the receiver, and "kept" checks that both survived.
            finish(guide(home, museum, "again"), home, "again");
            finish(guide(home, museum, "kept"), home, "kept");
        } finally {
            museum.close();
        }
    }

    /** Starts the guide's run of one step in a process of its own, its output in a file. */
    private static Process guide(Path home, MuseumProcess museum, String step) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), RestartTest.class.getName(), step));
        command.addAll(Arrays.asList(museum.phoneSettings()));
        // Output goes to step.log, which the test polls and prints.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve(step + ".log").toFile()).start();
    }

    private static void finish(Process guide, Path home, String step) throws Exception {
        boolean ended = guide.waitFor(180, TimeUnit.SECONDS);
        // The guide is killed even if it did not end in time, so no run outlives the test.
        guide.destroyForcibly();
        System.out.println(new String(Files.readAllBytes(home.resolve(step + ".log"))));
        assertTrue(step + " ended", ended);
        assertEquals(step + " passed", 0, guide.exitValue());
    }

    /** One run of the guide: the step, then the phone's settings. */
    public static void main(String[] args) {
        try {
            // args[0] is the step, and the rest are the phone's settings.
            Phone.startKeepingStorage(Arrays.copyOfRange(args, 1, args.length));
            if (args[0].equals("download")) {
                Phone.expect("Exhibit found: 5", 40);
                Phone.expect("Storage for: " + SIZE + " bytes", 60);
                // This run never ends by itself; the test kills it.
                Thread.sleep(600000);
            } else if (args[0].equals("again")) {
                Phone.expect("Sending request for 9 file(s)", 60);
                // The download of e03.amr completes with nothing left to read.
                Phone.expect("Read so far: " + SIZE + " left: 0", 60);
                Phone.expect("Saving download status: true", 60);
                Phone.code("3");
                Phone.expect("AMR playing: " + SIZE + " bytes");
                Phone.pickReceiver(RECEIVER, "Zapisz");
                Phone.expect("Using: btspp://" + RECEIVER + ":1", 10);
            } else {
                Phone.expect("Have already all files", 40);
                Phone.type("#8");
                Phone.expect("Using: btspp://" + RECEIVER + ":1", 10);
                assertFalse("the saved receiver is used", Phone.logged("Unknown GPS BT address"));
            }
            // halt ends the JVM at once despite the emulator's threads, and the exit code tells
            // finish whether the step passed.
            Runtime.getRuntime().halt(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            // Any failure, assertion errors included, gives exit code 1.
            Runtime.getRuntime().halt(1);
        }
    }
}
