/*
 * Stand-in for the phone's AMR playback, a device MicroEmulator lacks (its own Manager plays only
 * wav, mpeg and midi). It stands before microemulator.jar on the classpath so that the guide loads
 * it. Only what the guide calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    static final String AMR = "audio/amr";

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] { AMR };
    }

    /**
     * A null type is rejected here, whereas MMAPI's Manager tries to detect the type.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!AMR.equals(type)) {
            throw new MediaException("Unsupported content type: " + type);
        }
        return new AmrPlayer(stream);
    }
}
