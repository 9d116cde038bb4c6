/*
 * Back returns to the main window and keeps the device list, while exit also turns detector
 * visibility off, dropping the instance and its rows; without a GUI, neither does anything.
 */
package pl.obrodex.ariadna.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class DetectorCommandListener implements CommandListener {
	private final DetectorForm form;
	DetectorCommandListener(DetectorForm form) {
		this.form = form;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == form.back && Detector.gui != null)
			Detector.gui.getEventHandler().showMainWindow();
		else if (c == form.exit && Detector.gui != null) {
			Detector.setVisibility(false);
			Detector.gui.getEventHandler().showMainWindow();
		}
	}
}
