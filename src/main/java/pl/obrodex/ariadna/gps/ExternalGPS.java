/*
 * Runs the Bluetooth GPS reader on a background thread. startGPS replaces any running worker with
 * a fresh ExternalGPSWorker, and stopGPS sets that worker's stop flag and joins its thread, so the
 * caller blocks until the read loop ends.
 */
package pl.obrodex.ariadna.gps;

import java.io.IOException;

import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class ExternalGPS implements IGPS {
    private final EventHandler eventHandler;
    private ExternalGPSWorker externalGPSWorker;
    private Thread thread;

    public ExternalGPS(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
        Logger.info("External GPS");
    }

    public void startGPS() throws IOException {
        if (thread != null) {
            stopGPS();
        }
        thread = new Thread(externalGPSWorker = new ExternalGPSWorker(eventHandler));
        thread.start();
        Logger.info("External GPS started");
    }

    public void stopGPS() {
        if (thread == null) return;
        try {
            externalGPSWorker.stop();
            // Join can wait through one pending read and one 400 ms sleep before the worker sees
            // its stop flag.
            thread.join();
        } catch (InterruptedException e) {
            Logger.error(e);
        } finally {
            thread = null;
        }
    }
}
