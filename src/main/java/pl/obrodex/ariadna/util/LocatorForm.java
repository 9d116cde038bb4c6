/*
 * Lays out the coordinate screen from the locator's own items in the fixed order lat, lon, fix,
 * dst, exh, and adds back and exit commands that LocatorCommandListener handles.
 */
package pl.obrodex.ariadna.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

class LocatorForm extends Form {
	final Command back, exit;

	private final CommandListener cl;

	LocatorForm(Locator locator, String title) {
		super(title);

		back = new Command("Wstecz", Command.BACK, 0);
		exit = new Command("Wyjdź", Command.EXIT, 0);
		cl = new LocatorCommandListener(this);

		append(locator.lat);
		append(locator.lon);
		append(locator.fix);
		append(locator.dst);
		append(locator.exh);

		addCommand(back);
		addCommand(exit);

		setCommandListener(cl);
	}
}
