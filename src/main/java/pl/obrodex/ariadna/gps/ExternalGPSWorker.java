/*
 * Reads NMEA text from a Bluetooth serial link and hands each line containing "$GPRMC" to a GPRMC
 * decoder, which posts the results as events. The run loop opens the connection from the
 * configured address, reads a chunk, sleeps 400 ms and repeats until stop is set or the stream
 * ends. An I/O failure closes the link, and the loop waits before reopening it. cleanUp posts a
 * GPS_STATUS false event every time it runs.
 */
package pl.obrodex.ariadna.gps;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import pl.obrodex.ariadna.config.Config;
import pl.obrodex.ariadna.config.SettingsKeys;
import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.resources.LineListener;
import pl.obrodex.ariadna.resources.LineReader;
import pl.obrodex.ariadna.util.Logger;

public class ExternalGPSWorker implements Runnable {
    private StreamConnection connection;
    private InputStream input;
    private final EventHandler eventHandler;
    private final GPRMC gprmcDecoder;
    private final LineReader lineReader;
    private static final int SINGLE_STEP_MAX_READOUT = 1024;
    final static int SLEEP_TIME = 400;
    final static int RECONNECT_THRESHOLD = 75;

    public ExternalGPSWorker(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
        gprmcDecoder = new GPRMC(eventHandler);
        lineReader = new LineReader(new LineListener() {
            public void acceptLine(String line) {
                if (line.indexOf("$GPRMC") != -1 && gprmcDecoder != null) {
                    gprmcDecoder.decode(line);
                }
            }
        });
    }

    /**
     * Counts the passes left before a reconnect. It starts at 0, so the first pass connects (0
     * becomes -1). After a connect it is 75, so after a dropped link about 76 passes of 400 ms,
     * roughly 30 s, go by before the next attempt.
     */
    int reconnectSkip = 0;
    /**
     * Volatile because stop() is called from another thread while run polls this flag.
     */
    volatile boolean stop = false;

    public void stop() {
        stop = true;
    }

    public void run() {
        while (!stop) {
            try {
                if (connection == null && (--reconnectSkip) < 0) {
                    String address = Config.getInstance().getString(SettingsKeys.BT_GPS_ADDRESS);
                    if (address == null || address.length() == 0) {
                        Logger.info("Unknown GPS BT address, searching");
                        eventHandler.add(new Event(Event.GPS_BT_SEARCH, null));
                        // Returns without calling cleanUp, so no GPS_STATUS event follows the
                        // search request.
                        return;
                    }
                    String url = "btspp://" + address + ":1";
                    Logger.info("Using: " + url);
                    connection = (StreamConnection) Connector.open(url, Connector.READ);
                    input = connection.openInputStream();
                    reconnectSkip = RECONNECT_THRESHOLD;
                }
                if (connection != null) {
                    int cnt = lineReader.read(input, SINGLE_STEP_MAX_READOUT);
                    // A negative count ends the loop for good instead of leading to a reconnect.
                    if (cnt < 0) {
                        stop = true;
                    }
                }
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    Logger.error(e);
                }
            } catch (IOException e) {
                Logger.error("ExternalGPSWorker.run", e);
                cleanUp();
            }
        }
        cleanUp();
    }

    void cleanUp() {
        eventHandler.add(new Event(Event.GPS_STATUS, new Boolean(false)));
        try {
            if (input != null) input.close();
            if (connection != null) connection.close();
        } catch (IOException ex) {
            Logger.error(ex);
        } finally {
            input = null;
            connection = null;
        }

    }
}
