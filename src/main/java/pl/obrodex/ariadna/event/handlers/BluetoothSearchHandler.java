/*
 * Each search event, whatever its value, logs a message and starts the shared Bluetooth scanner
 * that the event handler provides.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class BluetoothSearchHandler extends AbstractHandler {

	public BluetoothSearchHandler(EventHandler eventHandler) {
		super(eventHandler,null,Event.BT_GPS_SEARCH);
	}

	protected void trigger(Object trigger) {
		Logger.info("Scanning...");
		eventHandler.getBluetoothScanner().start();
	}
}
