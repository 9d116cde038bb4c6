/*
 * Loads text and streams from the application's classpath resources or from device storage. read
 * returns a whole resource as a string, readLines pushes it line by line to a LineListener, open
 * prefers a classpath resource over a stored file, and isAvailable checks both sources. The name
 * of the last downloaded file is kept in Config and excludes that stored file from isAvailable.
 */
package pl.obrodex.ariadna.resources;

import java.io.IOException;
import java.io.InputStream;

import pl.obrodex.ariadna.config.Config;
import pl.obrodex.ariadna.config.SettingsKeys;
import pl.obrodex.ariadna.storage.StorageInputStream;
import pl.obrodex.ariadna.storage.StorageManagement;
import pl.obrodex.ariadna.util.Logger;

public class ResourceReader {
    static ResourceReader instance = new ResourceReader();

    public static String read(InputStream is) {
        if (is == null) return null;
        try {
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = is.read()) != -1) {
                // Each byte becomes one char with no charset decoding, so a multi-byte UTF-8
                // character turns into several chars.
                sb.append((char) c);
            }
            return sb.toString();
        } catch (IOException ex) {
            Logger.debug(ex);
            return null;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
        }
    }

    public static String read(String url) {
        // A url without a leading slash resolves relative to this class's package.
        return read(instance.getClass().getResourceAsStream(url));
    }

    public static void readLines(String url, LineListener ll) {
        InputStream is = null;
        try {
            is = instance.getClass().getResourceAsStream(url);
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = is.read()) != -1) {
                // Dropping '\r' lets both CRLF and LF files split into the same lines.
                if (c == '\r') continue;
                if (c == '\n') {
                    ll.acceptLine(sb.toString());
                    sb.setLength(0);
                } else sb.append((char) c);
            }
        } catch (IOException ex) {
            Logger.error(ex);
            ex.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ex) {
                Logger.error(ex);
            }
        }
        // The null line tells the listener the input is over, and it is sent after a read error
        // too.
        ll.acceptLine(null);
    }

    private final static Object lock = new Object();

    public static InputStream open(String filename) throws IOException {
        InputStream result = null;
        synchronized (lock) {
            // The leading slash makes the name absolute at the classpath root; storage is tried
            // only when no such resource exists.
            if ((result = lock.getClass().getResourceAsStream("/" + filename)) != null) {
                return result;
            }
        }
        if (StorageManagement.exists(filename)) {
            Logger.info("Storage available for " + filename);
            StorageInputStream sis = new StorageInputStream(filename);
            Logger.info("File size: " + sis.getFileSize());
            return sis;
        }
        // Reached only when neither source has the file, so callers get null.
        return result;
    }

    public static boolean isAvailable(String filename) throws IOException {
        if (StorageManagement.exists(filename)) {
            String ldfn = getLastDownloadedFileName();
            // A stored file counts only when its name differs from the last downloaded one.
            return (ldfn == null || !ldfn.equals(filename));
        } else {
            InputStream is = null;
            try {
                is = filename.getClass().getResourceAsStream("/" + filename);
                return is != null;
            } finally {
                if (is != null) is.close();
            }
        }
    }

    public static void setLastDownloadedFileName(String name) {
        Logger.info("Setting last downloaded: " + name);
        Config.getInstance().setValue(SettingsKeys.LAST_DOWNLOADED_FILE_NAME, name);
        Config.getInstance().save();
    }

    public static String getLastDownloadedFileName() {
        String res = Config.getInstance().getString(SettingsKeys.LAST_DOWNLOADED_FILE_NAME);
        Logger.info("Last downloaded: " + res);
        return res;
    }
}
