/*
 * Dispatches events to handlers on a single worker thread. The constructor builds every handler,
 * maps each one under the event type it reports, and only then starts the worker. add queues an
 * event from any thread; the worker removes events in arrival order and runs the matching handler
 * while holding lock. The GPS and Bluetooth scanner objects are created on first request and
 * shared with the handlers through this object.
 */
package pl.obrodex.ariadna.event;

import java.util.Hashtable;

import pl.obrodex.ariadna.GUI;
import pl.obrodex.ariadna.bluetooth.BluetoothScanner;
import pl.obrodex.ariadna.event.handlers.AbstractHandler;
import pl.obrodex.ariadna.event.handlers.AudioHandler;
import pl.obrodex.ariadna.event.handlers.BluetoothCompleteHandler;
import pl.obrodex.ariadna.event.handlers.BluetoothDiscoveryHandler;
import pl.obrodex.ariadna.event.handlers.BluetoothScannerHandler;
import pl.obrodex.ariadna.event.handlers.BluetoothSearchHandler;
import pl.obrodex.ariadna.event.handlers.ButtonHandler;
import pl.obrodex.ariadna.event.handlers.DisplayHandler;
import pl.obrodex.ariadna.event.handlers.DownloadHandler;
import pl.obrodex.ariadna.event.handlers.ExhibitHandler;
import pl.obrodex.ariadna.event.handlers.GPSBTSearchHandler;
import pl.obrodex.ariadna.event.handlers.GPSFixHandler;
import pl.obrodex.ariadna.event.handlers.GPSPositionHandler;
import pl.obrodex.ariadna.event.handlers.GPSShutdownHandler;
import pl.obrodex.ariadna.event.handlers.GPSStartupHandler;
import pl.obrodex.ariadna.event.handlers.GPSStatusHandler;
import pl.obrodex.ariadna.event.handlers.KeyHandler;
import pl.obrodex.ariadna.event.handlers.PassiveExhibitHandler;
import pl.obrodex.ariadna.event.handlers.ShutdownHandler;
import pl.obrodex.ariadna.event.handlers.StartupHandler;
import pl.obrodex.ariadna.gprs.GPRS;
import pl.obrodex.ariadna.gps.GPS;
import pl.obrodex.ariadna.util.Logger;

public class EventHandler {
	public static final String COPYRIGHT = "(c) Copyright 2009-2010 by Jan Nowak. All rights reserved.";

	private final AbstractHandler[] eventHandlers;

	/**
	 * Maps an Integer event type to its handler. When two handlers report the same type, the one
	 * later in the array replaces the earlier one.
	 */
	private final Hashtable mapping = new Hashtable();

	/**
	 * Guards the queue and its wait/notify signal. The worker also holds it while a handler runs,
	 * so add from another thread waits until that handler finishes.
	 */
	final Object lock = new Object();

	final Queue eventQueue = new Queue();

	private final Thread thread;

	private final GUI gui;

	private final GPRS gprs = new GPRS(this);

	private GPS gps;

	private BluetoothScanner bluetoothScanner;

	/**
	 * Set when a Bluetooth search is meant to choose a GPS; BluetoothCompleteHandler reads it and
	 * clears it.
	 */
	private boolean findBTGPS;

	public EventHandler(GUI gui) {
		this.gui = gui;

		Logger.info("Creating event handlers");
		eventHandlers = new AbstractHandler[] {
				new AudioHandler(this),
				new BluetoothCompleteHandler(this),
				new BluetoothDiscoveryHandler(this),
				new BluetoothSearchHandler(this),
				new BluetoothScannerHandler(this),
				new ButtonHandler(this),
				new DisplayHandler(this),
				new DownloadHandler(this),
				new ExhibitHandler(this),
				new GPSBTSearchHandler(this),
				new GPSFixHandler(this),
				new GPSPositionHandler(this),
				new GPSShutdownHandler(this),
				new GPSStartupHandler(this),
				new GPSStatusHandler(this),
				new GPSBTSearchHandler(this),
				new KeyHandler(this),
				new StartupHandler(this),
				new ShutdownHandler(this),
				new PassiveExhibitHandler(this)
		};

		for (int i = 0; i < eventHandlers.length; i++) {
			AbstractHandler handler = eventHandlers[i];
			Integer key = new Integer(handler.getEventType());
			mapping.put(key, handler);
		}

		thread = new Thread() {
			public void run() {
				while (true) {
					synchronized (lock) {
						try {
							// The emptiness check and the wait happen under the same lock that add
							// holds while queueing and notifying, so a notify cannot fall between
							// them and be lost. If remove returns null after a spurious wakeup,
							// the null is skipped.
							if (eventQueue.isEmpty()) {
								lock.wait();
							}
							Event event = (Event) eventQueue.remove();
							if (event != null) {
								handle(event);
							}
						} catch (InterruptedException e) {
							Logger.error(e);
						}
					}
					Thread.yield();
				}
			}
		};

		thread.start();
	}

	public void add(Event event) {
		synchronized (lock) {
			eventQueue.add(event);
			lock.notify();
		}
		Thread.yield();
	}

	/**
	 * Exceptions from a handler are caught and logged so the worker thread keeps running; event
	 * types with no handler are only logged.
	 */
	final void handle(Event event) {
		Integer key = new Integer(event.getType());
		AbstractHandler handler = (AbstractHandler) mapping.get(key);
		if (handler != null) {
			try {
				handler.handle(event);
			} catch (Throwable t) {
				Logger.error(t);
			}
		} else {
			Logger.info("Unhandled event: " + event.getType());
		}
	}

	public GPS getGps() {
		// The fast path is unsynchronized; creation is checked again under lock, so only one GPS
		// is built.
		if (gps != null) {
			return gps;
		}
		synchronized (lock) {
			if (gps == null) {
				Logger.info("Creating GPS");
				gps = new GPS(this);
			}
		}
		return gps;
	}

	public BluetoothScanner getBluetoothScanner() {
		if (bluetoothScanner != null) {
			return bluetoothScanner;
		}
		synchronized (lock) {
			if (bluetoothScanner == null) {
				Logger.info("Creating Bluetooth");
				bluetoothScanner = new BluetoothScanner(this);
			}
		}
		return bluetoothScanner;
	}

	public boolean isFindBTGPS() {
		return findBTGPS;
	}

	public void setFindBTGPS(boolean findBTGPS) {
		this.findBTGPS = findBTGPS;
	}

	public GUI getGui() {
		return gui;
	}

	public GPRS getGprs() {
		return gprs;
	}

	public void showMainWindow() {
		add(new Event(Event.DISPLAY, gui));
	}
}
