/*
 * Builds the Bluetooth list screen with back and exit commands, which the listener matches by
 * identity through these package-visible fields.
 */
package pl.obrodex.ariadna.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

class DetectorForm extends Form {
	final Command back, exit;

	private final CommandListener cl;

	DetectorForm(Detector detector, String title) {
		super(title);

		back = new Command("Wstecz", Command.BACK, 0);
		exit = new Command("Wyjdź", Command.EXIT, 0);
		cl = new DetectorCommandListener(this);

		addCommand(back);
		addCommand(exit);

		setCommandListener(cl);
	}
}
