/*
 * Stand-in for the phone's AMR player (see Manager). It reads the AMR-NB stream to learn the
 * clip's length (20 ms a frame) and "plays" for that long: no sound comes out, but the states,
 * pausing, the volume and END_OF_MEDIA behave as on the phone, and the console shows each clip.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

/**
 * Counts AMR-NB frames by the type in each frame's header byte to size the clip, then a clock
 * thread waits out the time left and tells listeners END_OF_MEDIA. The methods stop, close and
 * setMediaTime share the played, startedAt and clock fields under the player's lock.
 */
final class AmrPlayer implements Player, VolumeControl {
    private static final byte[] MAGIC = "#!AMR\n".getBytes();
    /** Bytes a frame takes, header included, by its frame type (AMR-NB, RFC 4867). */
    private static final int[] FRAME_SIZES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };
    private static final int FRAME_MS = 20;

    private final int bytes;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long played;
    private long startedAt;
    private Thread clock;
    private int level = 100;
    private boolean muted;

    AmrPlayer(InputStream stream) throws IOException, MediaException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, n);
        }
        byte[] data = out.toByteArray();
        bytes = data.length;
        for (int i = 0; i < MAGIC.length; i++) {
            if (i >= data.length || data[i] != MAGIC[i]) {
                throw new MediaException("Not an AMR stream");
            }
        }
        int frames = 0;
        for (int pos = MAGIC.length; pos < data.length; pos += FRAME_SIZES[(data[pos] >> 3) & 0x0F]) {
            frames++;
        }
        duration = frames * FRAME_MS * 1000L;
    }

    public synchronized void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        System.out.println("AMR playing: " + bytes + " bytes, " + duration / 1000 + " ms" + (played > 0 ? " from " + played + " ms" : ""));
        clock = new Thread("AMR player") {
            public void run() {
                if (playToEnd(this)) {
                    System.out.println("AMR ended: " + bytes + " bytes, " + duration / 1000 + " ms");
                    // Only END_OF_MEDIA reaches listeners in this stub, while a JSR-135 player
                    // also sends STARTED, STOPPED and CLOSED events.
                    for (int i = 0; i < listeners.size(); i++) {
                        ((PlayerListener) listeners.elementAt(i)).playerUpdate(AmrPlayer.this, PlayerListener.END_OF_MEDIA, new Long(duration));
                    }
                }
            }
        };
        clock.start();
    }

    /** Waits out the rest of the clip; false when stopped or closed first. */
    private synchronized boolean playToEnd(Thread self) {
        try {
            while (clock == self) {
                long left = duration / 1000 - played - (System.currentTimeMillis() - startedAt);
                if (left <= 0) {
                    clock = null;
                    played = 0;
                    state = PREFETCHED;
                    return true;
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            // ends the clip unfinished
        }
        return false;
    }

    public synchronized void stop() {
        checkOpen();
        if (state == STARTED) {
            played += System.currentTimeMillis() - startedAt;
            state = PREFETCHED;
            clock = null;
            notifyAll();
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        clock = null;
        state = CLOSED;
        notifyAll();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getMediaTime() {
        return (played + (state == STARTED ? System.currentTimeMillis() - startedAt : 0)) * 1000L;
    }

    public synchronized long setMediaTime(long now) {
        played = Math.max(0, Math.min(now, duration)) / 1000;
        startedAt = System.currentTimeMillis();
        return played * 1000L;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return Manager.AMR;
    }

    /**
     * The loop count is ignored, so a clip always plays once, unlike a JSR-135 player, which
     * repeats it that many times.
     */
    public void setLoopCount(int count) {
        // every clip of the guide plays once
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return "VolumeControl".equals(type) || "javax.microedition.media.control.VolumeControl".equals(type) ? this : null;
    }

    public synchronized int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player closed");
        }
    }
}
