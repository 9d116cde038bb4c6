/*
 * Turns control events into calls on the shared Bluetooth scanner. START clears the
 * stop-confirmation flag and starts scanning, and STOP stops without waiting.
 * STOP_AND_BLOCK_TILL_CONFIRMED stops on a separate thread, so trigger returns while the scanner
 * is still stopping.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class BluetoothScannerHandler extends AbstractHandler {

	public BluetoothScannerHandler(EventHandler eventHandler) {
		super(eventHandler,null,Event.BT_CYCLIC_SCANNER);
	}

	public static final Object START = new Object();
	public static final Object STOP = new Object();
	/**
	 * One-element array that serves as an event value, a completion flag and a monitor. Callers
	 * that need a full stop can wait on it until element 0 is true.
	 */
	public static final boolean[] STOP_AND_BLOCK_TILL_CONFIRMED = new boolean[1];
	
	protected void trigger(Object input) {
		if (input == START) {
			STOP_AND_BLOCK_TILL_CONFIRMED[0] = false;
			Logger.info("Bluetooth scanner started");
			eventHandler.getBluetoothScanner().start();
		} else if (input == STOP){
			Logger.info("Bluetooth scanner stopped");
			eventHandler.getBluetoothScanner().stop(false);
		} else if (input == STOP_AND_BLOCK_TILL_CONFIRMED) {
			new Thread() {
				public void run() {
					Logger.info("Waiting for Bluetooth stop scan confirmation");
					// stop(true) is the waiting variant; the flag is set and waiters are notified
					// only after it returns.
					eventHandler.getBluetoothScanner().stop(true);
					synchronized (STOP_AND_BLOCK_TILL_CONFIRMED) {
						Logger.info("Confirming stop scan");
						STOP_AND_BLOCK_TILL_CONFIRMED[0] = true;
						STOP_AND_BLOCK_TILL_CONFIRMED.notifyAll();
					}
				}
			}.start();
		}
	}
}
