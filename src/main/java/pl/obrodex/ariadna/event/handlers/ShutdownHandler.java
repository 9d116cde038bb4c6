package pl.obrodex.ariadna.event.handlers;

import javax.microedition.midlet.MIDlet;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;

/**
 * Input must be the MIDlet. Playing is turned off before the application ends.
 */
public class ShutdownHandler extends AbstractHandler {
	public ShutdownHandler(EventHandler eventHandler) {
		super(eventHandler, null, Event.SHUTDOWN);
	}

	protected void trigger(Object input) {
		eventHandler.add(new Event(Event.AUDIO, AudioHandler.TURN_OFF));
		final MIDlet midlet = (MIDlet) input;
		midlet.notifyDestroyed();
	}
}
