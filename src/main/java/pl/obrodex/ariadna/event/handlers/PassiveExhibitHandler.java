/*
 * Handles passively detected exhibit codes: a code that differs from the last one vibrates the
 * phone, shows the exhibit and is forwarded as an exhibit code. A repeat does nothing, and null
 * clears the memory so the next code fires again.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class PassiveExhibitHandler extends AbstractHandler {
	public PassiveExhibitHandler(EventHandler eventHandler) {
		super(eventHandler, null, Event.PASSIVE_EXHIBIT_CODE);
	}

	private static int VIBRATION_TIME = 800;
	private String lastExhibitCode;

	protected void trigger(Object input) {
		final String exhibitCode = (String) input;

		if (exhibitCode == null) {
			Logger.info("Exhibit reset");
			lastExhibitCode = null;
		} else if (!exhibitCode.equals(lastExhibitCode)) {
			Logger.info("Exhibit found: " + exhibitCode);
			lastExhibitCode = exhibitCode;
			eventHandler.getGui().getDisplay().vibrate(VIBRATION_TIME);
			try {
				eventHandler.add(new Event(Event.DISPLAY, new Integer(
						DisplayHandler.encodeExhibit(Integer
								.parseInt(exhibitCode)))));
			} catch (Throwable e) {
				Logger.error(e);
			}
			eventHandler.add(new Event(Event.EXHIBIT_CODE, exhibitCode));
		}
	}
}
