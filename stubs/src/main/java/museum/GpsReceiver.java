/*
 * Stand-in for a Bluetooth GPS receiver (see Museum): a btspp service, channel 1 of its device,
 * that sends the NMEA sentences of a route file as they are, over and over, one fix a second.
 */
package museum;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

class GpsReceiver implements Museum.Service {
    private final File route;

    GpsReceiver(File route) {
        this.route = route;
    }

    public void serve() throws IOException {
        final List<String> sentences = Files.readAllLines(route.toPath());
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:1101;name=GPS");
        while (true) {
            final StreamConnection connection = notifier.acceptAndOpen();
            new Thread("GPS receiver") {
                public void run() {
                    try {
                        OutputStream out = connection.openOutputStream();
                        for (int i = 0; ; i = (i + 1) % sentences.size()) {
                            out.write((sentences.get(i) + "\r\n").getBytes("US-ASCII"));
                            out.flush();
                            if (sentences.get(i).startsWith("$GPRMC")) Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        System.out.println("GPS receiver: connection ended");
                    } finally {
                        try {
                            connection.close();
                        } catch (IOException e) {
                            // already gone
                        }
                    }
                }
            }.start();
        }
    }
}
