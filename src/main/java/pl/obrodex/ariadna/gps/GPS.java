package pl.obrodex.ariadna.gps;

import java.io.IOException;

import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class GPS implements IGPS {
    final IGPS igps;
    private final boolean bluetoothInUse;

    public GPS(EventHandler eventHandler) {
        // The internal provider is preferred whenever the location API reports a version;
        // Bluetooth is used only as the fallback.
        if (isInternalGPSSupported()) {
            igps = new InternalGPS(eventHandler);
            bluetoothInUse = false;
        }
        else {
            igps = new ExternalGPS(eventHandler);
            bluetoothInUse = true;
        }
    }

    public void startGPS() throws IOException {
        // Starting runs on its own thread, so the caller never blocks on connection setup. Errors
        // are only logged and never reach the caller.
        new Thread() {
            public void run() {
                try {
                    igps.startGPS();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }.start();
    }

    /**
     * Stopping also runs on its own thread: the Bluetooth worker reports its end through the event
     * queue, so waiting for it on the event thread would never end.
     */
    public void stopGPS() {
        new Thread() {
            public void run() {
                igps.stopGPS();
            }
        }.start();
    }

    public boolean isBluetoothInUse() {
        return bluetoothInUse;
    }

    /**
     * A non-empty location API version property counts as support.
     */
    public static boolean isInternalGPSSupported() {
        String version = System.getProperty("microedition.location.version");
        return version != null && version.length() > 0;
    }
}
