/*
 * Starts the application from the GUI passed as input: it queues the display setup and gives the
 * Logger the GUI. It then queues the start sound, the cyclic Bluetooth scanner and GPS startup, in
 * that order.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.GUI;
import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class StartupHandler extends AbstractHandler {
	public StartupHandler(EventHandler eventHandler) {
		super(eventHandler, null, Event.STARTUP);
	}

	protected void trigger(Object input) {
		final GUI gui = (GUI) input;
		eventHandler.add(new Event(Event.DISPLAY, gui));
		Logger.setGUI(gui);
		eventHandler.add(new Event(Event.AUDIO, "start"));
		eventHandler.add(new Event(Event.BT_CYCLIC_SCANNER,
				BluetoothScannerHandler.START));
		eventHandler.add(new Event(Event.GPS_STARTUP, new Boolean(true)));
	}
}
