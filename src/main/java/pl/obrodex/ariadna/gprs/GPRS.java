/*
 * Downloads named content files over HTTP, either into local storage on a background thread or as
 * a raw stream for the caller. Every URL is built from a fixed prefix, the YEAR constant, the
 * MIDlet-Name application property and the current language version, with the file name last.
 * Saving reports its result through a one-element boolean array that doubles as the monitor the
 * caller waits on.
 */
package pl.obrodex.ariadna.gprs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.storage.StorageFullIOException;
import pl.obrodex.ariadna.storage.StorageManagement;
import pl.obrodex.ariadna.storage.StorageOutputStream;
import pl.obrodex.ariadna.util.Logger;
import pl.obrodex.ariadna.util.TextUtils;

public class GPRS {
	private static final String URL_PREFIX = "http://content.example/guide";
	private static final String YEAR = "2010";
	private static final String NAME = "MIDlet-Name";
	private static final char SEPARATOR = '/';
	private final EventHandler eventHandler;

	public GPRS(EventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * For file "a.mp3", MIDlet-Name "Guide" and language "en", the result is URL_PREFIX + "/" +
	 * YEAR + "/Guide/en/a.mp3".
	 */
	private String getURL(String filename) {
		StringBuffer sb = new StringBuffer();
		sb.append(URL_PREFIX).append(SEPARATOR);
		sb.append(YEAR).append(SEPARATOR);
		sb.append(eventHandler.getGui().getMIDlet().getAppProperty(NAME))
				.append(SEPARATOR);
		final String locale = TextUtils.getLanguageVersion(eventHandler);
		sb.append(locale).append(SEPARATOR);
		sb.append(filename);
		final String url = sb.toString();
		Logger.info("URL: " + url);
		sb.setLength(0);
		return url;
	}

	/**
	 * Returns at once; the outcome arrives later in finishedEvent[0], followed by a notify on the
	 * array.
	 */
	public void download(final String fileName, final boolean[] finishedEvent) {
		new Thread() {
			public void run() {
				getAndSaveFile(fileName, finishedEvent);
			}
		}.start();
	}

	public void getAndSaveFile(final String fileName, boolean[] finishedEvent) {
		HttpConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean success = false;
		final String url = getURL(fileName);

		try {
			int length;

			conn = (HttpConnection) Connector.open(url);
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException(conn.getResponseCode() + " "
						+ conn.getResponseMessage());

			// HttpConnection.getLength returns -1 when the server sends no length, and that value
			// goes to StorageOutputStream as is.
			length = (int) conn.getLength();
			Logger.info("Lenght: " + length);

			out = new StorageOutputStream(fileName, length);
			in = conn.openInputStream();

			StorageManagement.copy(in, out);

			Logger.info("Successful");
			success = true;
		} catch (StorageFullIOException e) {
			eventHandler.add(new Event(Event.AUDIO, "diskfull"));
			Logger.error(e);
		} catch (IOException e) {
			Logger.error(e);
		} finally {

			// Each close has its own try, so a failure in one does not skip the others; out is
			// closed before in and the connection.
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Logger.error(e);
			}

			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				Logger.error(e);
			}

			try {
				if (conn != null)
					conn.close();
			} catch (IOException e) {
				Logger.error(e);
			}

			Logger.info("Success: " + success);
			// A failed or partial transfer removes whatever was stored under fileName, so a
			// truncated file is not kept.
			if (!success) {
				Logger.info("Deleting incomplete files");
				StorageManagement.delete(fileName);
			}
			// The result is written before notify, so the thread woken from wait on finishedEvent
			// reads the final value; notify wakes only one waiter.
			finishedEvent[0] = success;
			synchronized (finishedEvent) {
				finishedEvent.notify();
			}
			Runtime rtime = Runtime.getRuntime();
			Logger.info("Mem: " + rtime.freeMemory() + "/"
					+ rtime.totalMemory());
			System.gc();
			Logger.info("Mem: " + rtime.freeMemory() + "/"
					+ rtime.totalMemory());
		}
	}

	/**
	 * Any non-200 response is thrown as IOException, and the connection is closed. On success the
	 * caller owns the returned stream, and closing it releases the connection.
	 */
	public InputStream getFileStream(final String filename) throws IOException {
		HttpConnection conn = null;
		InputStream in = null;
		final String url = getURL(filename);

		try {
			conn = (HttpConnection) Connector.open(url);
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException(conn.getResponseCode() + " "
						+ conn.getResponseMessage());

			in = conn.openInputStream();

			Logger.info("Successful");
		} catch (IOException e) {
			Logger.error(e);
			if (conn != null)
				conn.close();
			throw e;
		}
		return in;
	}
}
