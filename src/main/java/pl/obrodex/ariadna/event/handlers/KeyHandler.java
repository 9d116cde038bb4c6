/*
 * Turns keypad input strings into queued events for other handlers. Fixed inputs play help, stop
 * or start GPS and start a GPRS download. Every other input is sent on as an exhibit code until
 * the hidden sequence "**", "##", "**" has been entered. Once that sequence is complete, inputs
 * "*1" to "*8" open diagnostic windows, clear or list storage, start a download, print a command
 * list or remove the exit command, instead of being treated as exhibit codes.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.storage.StorageManagement;
import pl.obrodex.ariadna.util.Detector;
import pl.obrodex.ariadna.util.Locator;
import pl.obrodex.ariadna.util.Logger;

public class KeyHandler extends AbstractHandler {
	public KeyHandler(EventHandler eventHandler) {
		super(eventHandler, null, Event.KEY_INPUT);
	}

	// Automat sk³adaj¹cy siê z trzech stanów.
	// Pierwsze doœæ proœciutkie tekstowo tajne zag³oszenie
	private int secret = 0;
	/**
	 * Each step of the hidden sequence is its code doubled, so step 0 expects "**"; a single "*"
	 * never reaches the check because it plays help first.
	 */
	private String codes[] = { "*", "#", "*" };
	private boolean passed[] = new boolean[codes.length];
	private boolean allPassed = false;

	protected void trigger(final Object input) {
		if ("*".equals(input))
			eventHandler.add(new Event(Event.AUDIO, "help"));
		else if ("#5".equals(input))
			eventHandler.add(new Event(Event.GPS_SHUTDOWN, new Boolean(false)));
		else if ("#7".equals(input)) {
			// no action assigned
		} else if ("#8".equals(input))
			eventHandler.add(new Event(Event.GPS_STARTUP, null));
		else if ("#9".equals(input))
			eventHandler.add(new Event(Event.DOWNLOAD,
					DownloadHandler.DOWNLOAD_GPRS));
		else if (!allPassed) {
			// Progress only moves forward: "**" sets secret to 1, "##" to 2, and "**" to 3, which
			// equals codes.length and sets allPassed. An input that does not match leaves secret
			// unchanged.
			if (secret < codes.length
					&& (codes[secret] + codes[secret]).equals(input)
					&& (secret == 0 || (secret > 0 && passed[secret - 1]))) {
				passed[secret] = true;
				if (++secret == codes.length)
					allPassed = true;
			}

			Logger.info("Threated as exhibit code");
			// Inputs that advance the sequence are forwarded as exhibit codes too.
			eventHandler.add(new Event(Event.EXHIBIT_CODE, input));
		} else if ("*1".equals(input)) {
			Logger.setVisibility(true);
			Logger.info("Log window activated");
		} else if ("*2".equals(input)) {
			Locator.setGUI(eventHandler.getGui());
			Locator.setVisibility(true);
		} else if ("*3".equals(input)) {
			Detector.setGUI(eventHandler.getGui());
			Detector.setVisibility(true);
		} else if ("*4".equals(input)) {
			// Runs on its own thread, so trigger returns before the record stores are deleted.
			new Thread() {
				public void run() {
					Logger.info("Deleting ALL record stores!");
					StorageManagement.deleteAll();
					Logger.info("Deleted");
				}
			}.start();
		} else if ("*5".equals(input)) {
			// Odczyt zawartoœci
			new Thread() {
				public void run() {
					final String files[] = StorageManagement
							.getListWithSizes();
					if (files != null)
						for (int i = 0; i < files.length; i++)
							Logger.info(files[i]);
					Logger.info("End of list");
				}
			}.start();
		} else if ("*6".equals(input)) {
			eventHandler.add(new Event(Event.DOWNLOAD, null));
		} else if ("*7".equals(input)) {
			Logger.info("#5 GPS OFF");
			Logger.info("#7 BT OFF");
			Logger.info("#8 GPS ON");
			Logger.info("#9 GPRS");
			Logger.info("*1 LOG");
			Logger.info("*2 GPS");
			Logger.info("*3 BT");
			Logger.info("*4 Clean");
			Logger.info("*5 List");
			Logger.info("*6 BT All");
			Logger.info("*7 Version");
			Logger.info("*8 Remove exit");
			Logger.info(eventHandler.getGui().getMIDlet().getAppProperty(
					"MIDlet-Name"));
			Logger.info(eventHandler.getGui().getMIDlet().getAppProperty(
					"MIDlet-Version"));
		} else if ("*8".equals(input)) {
			eventHandler.add(new Event(Event.DISPLAY,
					DisplayHandler.REMOVE_EXIT));
		} else
			eventHandler.add(new Event(Event.EXHIBIT_CODE, input));
	}
}
