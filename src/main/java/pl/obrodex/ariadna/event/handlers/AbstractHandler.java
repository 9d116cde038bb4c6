/*
 * Base for event handlers: each one holds the dispatcher and the event type it serves, and handle
 * passes only the event's data on to the subclass's trigger. An optional mapping file is parsed
 * into map during construction, and subclasses shape its keys and values.
 */
package pl.obrodex.ariadna.event.handlers;

import java.util.Hashtable;
import java.util.Vector;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;
import pl.obrodex.ariadna.util.TextUtils;

public abstract class AbstractHandler {
	protected final EventHandler eventHandler;

	private int eventType;

	public AbstractHandler(EventHandler eventHandler, String mappingFileName, int eventType) {
		this.eventHandler = eventHandler;
		this.eventType = eventType;
		if(mappingFileName != null){
			initMapping(mappingFileName);
		}
	}

	protected final Hashtable map = new Hashtable();

	protected final Vector list = new Vector();

	/**
	 * Reads one entry per line, splits the fields on the separator and trims them. Lines with
	 * fewer than two fields and null keys are skipped. A failure is logged and keeps the entries
	 * added so far. This runs inside the constructor, before subclass fields are set.
	 */
	protected void initMapping(String fileName) {
		map.clear();
		try {
			String str = TextUtils.readToEnd(fileName);
			String[] lines = TextUtils.expandString(str, "\n");
			String separator = getFieldSeparator();
			for (int i = 0; i < lines.length; i++) {
				String[] s = TextUtils.expandString(lines[i], separator);
				if (s.length >= 2) {
					Object key = getKey(nvl(s[0]));
					Object value = getValue(nvl(s[1]));
					if (key != null) {
						putInMap(key, value);
					}
				}
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	protected String nvl(String str) {
		return str == null ? null : str.trim();
	}

	protected void putInMap(Object key, Object value) {
		map.put(key, value);
	}

	protected String getFieldSeparator() {
		return "|";
	}

	protected String getSecondFieldSeparator() {
		return ",";
	}

	protected Object getKey(String str) {
		return str;
	}

	protected Object getValue(String str) {
		return str;
	}

	protected String[] getArrayValue(String str) {
		return TextUtils.expandString(str,	getSecondFieldSeparator());
	}

	public void handle(Event event) {
		if (event != null)
			trigger(event.getData());
	}

	protected abstract void trigger(Object data);

	public int getEventType() {
		return eventType;
	}
}
