/*
 * Turns key codes into events. Arrow actions map to volume up, volume down, pause and a repeat
 * exhibit request. Digit, star and pound keys build a one- or two-key code, which is shown at once
 * through a display event and committed later as key input. A background thread polls every 730 ms
 * and sends the decoded code two seconds after the first key, or at the next poll after a second
 * key. keyEvent guards the pending code, its start time and the pending flag, which both threads
 * share.
 */
package pl.obrodex.ariadna.event.handlers;

import javax.microedition.lcdui.Canvas;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class ButtonHandler extends AbstractHandler {

	public ButtonHandler(EventHandler eventHandler) {
		super(eventHandler,null,Event.BUTTON);
		// Field initializers, including keyEvent, have already run here, so the thread never sees
		// keyEvent as null.
		commitThread.start();
	}
	  
	private final Thread commitThread = new Thread() {
		public void run() {
			while(true) {
				try { Thread.sleep(SLEEP_TIME); } catch (InterruptedException e) { Logger.error(e); }
				synchronized(keyEvent) {
					if(shouldBeSend) {
						// A code is committed at most once, because shouldBeSend is cleared under
						// the same lock that trigger uses to set it.
						if(System.currentTimeMillis()-time>=COMMIT_TIME) {
							eventHandler.add(new Event(Event.KEY_INPUT,DisplayHandler.decode(toSend)));
							shouldBeSend=false;
						}
					}				
				}
			}
		}
	};

	private static final int COMMIT_TIME = 2000;
	private static final int SLEEP_TIME = 730;
	long time;
	private int lastSend;
	final Object keyEvent = new Object();	
	int toSend = 0;
	boolean shouldBeSend;

	protected void trigger(Object value) {
		int keyCode = ((Integer)value).intValue();
		// Digit keys plus '#' and '*'.
		if((keyCode>=Canvas.KEY_NUM0 && keyCode<=Canvas.KEY_NUM9) || keyCode==Canvas.KEY_POUND || keyCode==Canvas.KEY_STAR) {
			// key input
			synchronized(keyEvent) {
				toSend = 0;
				// A second key within two seconds pairs with the first. For example, 3 then 5
				// gives 3*13+5=44, which decodes to 35. time is then reset to 0, so the poller
				// commits at its next pass and a third key starts a new code.
				if(System.currentTimeMillis()-time<COMMIT_TIME) {
					// Double key input
					toSend = DisplayHandler.encode(lastSend,keyCode);
					time = 0;
				} else {
					// A lone key such as 7 encodes to 7 and decodes to 7, since a zero high part
					// is dropped.
					time = System.currentTimeMillis();
					lastSend = keyCode;
					toSend = DisplayHandler.encode(keyCode);
				}
				eventHandler.add(new Event(Event.DISPLAY,new Integer(toSend)));
				shouldBeSend = true;
			}
		} else if(keyCode==Canvas.UP) {
			// increase audio
			eventHandler.add(new Event(Event.AUDIO,AudioHandler.INCREASE_VOLUME));
		} else if(keyCode==Canvas.DOWN) {
			// decrease audio
			eventHandler.add(new Event(Event.AUDIO,AudioHandler.DECREASE_VOLUME));
		} else if(keyCode==Canvas.RIGHT) {
			// pause playing
			eventHandler.add(new Event(Event.AUDIO,AudioHandler.PAUSE));
		} else if(keyCode==Canvas.LEFT) {
			eventHandler.add(new Event(Event.EXHIBIT_CODE,"repeat"));
		}
	}
}
