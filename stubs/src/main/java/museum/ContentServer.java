/*
 * Stand-in for the museum's content server (see Museum): the guide's audio files, per language,
 * over a btspp service and over HTTP.
 */
package museum;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

class ContentServer implements Museum.Service {
    static final String SERVICE_UUID = "51749D149ABA44e48F021A779373504E";

    public void serve() throws IOException {
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=Content");
        while (true) {
            final StreamConnection connection = notifier.acceptAndOpen();
            new Thread("content") {
                public void run() {
                    try {
                        answer(connection);
                    } catch (IOException e) {
                        System.out.println("Content server: " + e);
                    }
                }
            }.start();
        }
    }

    /**
     * The request: a count byte, then each name as a length byte and the language followed by the
     * file name. The answer, for each file in order: its size in 3 bytes, high byte first, then
     * its bytes; a size of 0 for a file it lacks.
     */
    static void answer(StreamConnection connection) throws IOException {
        DataInputStream in = connection.openDataInputStream();
        OutputStream out = connection.openOutputStream();
        try {
            String[] names = new String[in.readUnsignedByte()];
            for (int i = 0; i < names.length; i++) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                names[i] = new String(name, "US-ASCII");
            }
            for (int i = 0; i < names.length; i++) {
                File file = file(names[i].substring(0, 2), names[i].substring(2));
                int size = file == null ? 0 : (int) file.length();
                System.out.println("Content server sends " + names[i] + ": " + size + " bytes");
                out.write(new byte[] { (byte) (size >> 16), (byte) (size >> 8), (byte) size });
                if (file != null) copy(new FileInputStream(file), out);
            }
            out.flush();
            while (in.read() != -1) {
                // the guide closes the connection when it has read all
            }
        } finally {
            connection.close();
        }
    }

    static File file(String language, String name) {
        File file = new File(new File(Museum.CONTENT, language), name);
        return name.indexOf('/') == -1 && !name.startsWith(".") && file.isFile() ? file : null;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
    }

    /**
     * The guide's content address on the web, .../<language>/<file>; the guide's HTTP proxy setting
     * points here, so each request comes with the full address.
     */
    static void startHttp(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String[] path = exchange.getRequestURI().getPath().split("/");
                File file = path.length < 2 ? null : file(path[path.length - 2], path[path.length - 1]);
                System.out.println("Web content server: " + exchange.getRequestURI() + (file == null ? " 404" : " 200"));
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    copy(new FileInputStream(file), exchange.getResponseBody());
                }
                exchange.close();
            }
        });
        server.start();
    }
}
