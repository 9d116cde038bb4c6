package pl.obrodex.ariadna.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts a stream into lines across reads: each complete line goes to the listener (carriage returns
 * dropped, as in ResourceReader.readLines) and a partial one waits for the next read.
 */
public class LineReader {
    private final LineListener listener;
    private final StringBuffer line = new StringBuffer();

    public LineReader(LineListener listener) {
        this.listener = listener;
    }

    /**
     * Reads at most max bytes; returns how many were read, or -1 at the end of the stream.
     */
    public int read(InputStream is, int max) throws IOException {
        // A new buffer is made on each call. Bytes after the last '\n' stay in line for the next
        // call, and a -1 read passes nothing more on.
        byte[] buffer = new byte[max];
        int count = is.read(buffer, 0, max);
        for (int i = 0; i < count; i++) {
            // The mask stops bytes above 0x7F from sign-extending to chars near 0xFFFF, so each
            // byte becomes one char.
            char c = (char) (buffer[i] & 0xFF);
            if (c == '\r') continue;
            if (c == '\n') {
                listener.acceptLine(line.toString());
                line.setLength(0);
            } else line.append(c);
        }
        return count;
    }
}
