/*
 * Back returns to the main window and keeps the readout; exit first turns locator visibility off,
 * dropping the instance and its values, and then returns too. Nothing happens without a GUI.
 */
package pl.obrodex.ariadna.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class LocatorCommandListener implements CommandListener {
	private final LocatorForm form;
	LocatorCommandListener(LocatorForm form) {
		this.form = form;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == form.back && Locator.gui != null)
			Locator.gui.getEventHandler().showMainWindow();
		else if (c == form.exit && Locator.gui != null) {
			Locator.setVisibility(false);
			Locator.gui.getEventHandler().showMainWindow();
		}
	}
}
