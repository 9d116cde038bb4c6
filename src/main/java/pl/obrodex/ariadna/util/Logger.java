/*
 * Logs to standard output and, while debug mode and visibility are on and a GUI is set, also to
 * one shared static form that puts the newest line on top. Error calls print the stack trace and
 * then block the calling thread. Turning visibility off clears the form.
 */
package pl.obrodex.ariadna.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import pl.obrodex.ariadna.GUI;

public class Logger {
	private static boolean DEBUG_MODE = true;
	final static int DELAY = 5 * 1000;
	private static GUI gui;

	private static Form form = new Form("Zapis logowania") {
		Command back = new Command("Wstecz", Command.BACK, 0);
		Command exit = new Command("Wyjdź", Command.EXIT, 0);

		CommandListener cl = new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				if (c == back && gui != null)
					gui.getEventHandler().showMainWindow();
				else if (c == exit && gui != null) {
					setVisibility(false);
					gui.getEventHandler().showMainWindow();
				}
			}
		};

		{
			addCommand(back);
			addCommand(exit);
			setCommandListener(cl);

		}

		// The trim runs only when size exceeds 40, so an insert at 40 entries gives 41, and each
		// later insert deletes one line first; the form therefore holds at most 41 lines.
		final int MAX_POSITIONS = 40;
		public synchronized int append(String str) {
			// Newest entries go on top. Once past MAX_POSITIONS, the oldest entry is removed before
			// each insert, so the list stops growing.
			if (super.size() > MAX_POSITIONS) {
				super.delete(super.size() - 1);
			}
			super.insert(0, new StringItem(null, str + "\n"));
			if (gui != null && visibility) {
				gui.getDisplay().setCurrent(form);
			}
			return 0;
		}
	};

	public static void setGUI(GUI lGui) {
		gui = lGui;
	}

	private static void log(String level, String str) {
		System.out.println(level + str);
		if (!DEBUG_MODE || !visibility) {
			return;
		}
		// A null message, such as that of an exception without one, still reaches the console as
		// "null" but is kept off the form.
		if (gui != null && str != null) {
			form.append(str);
		}
	}

	public static void debug(Object o) {
		log("", String.valueOf(o));
	}

	public static void info(Object o) {
		log("", String.valueOf(o));
	}

	public static void info(Object[] o) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < o.length; i++) {
			sb.append(o[i]).append(", ");
		}
		log("", sb.toString());
	}

	public static void error(String where, Throwable e) {
		e.printStackTrace();
		log("ERR [" + where + "]", e.getMessage());
		try {
			// The pause stops the calling thread for five seconds after every error; an interrupt
			// just ends the wait early.
			Thread.sleep(DELAY);
		} catch (InterruptedException t) {
		}
	}

	public static void error(Throwable e) {
		e.printStackTrace();
		log("ERR ", e.getMessage());
		try {
			Thread.sleep(DELAY);
		} catch (InterruptedException t) {
		}
	}

	public static Form getLogForm() {
		return form;
	}

	static boolean visibility = false;

	public static void setVisibility(boolean visibility) {
		Logger.visibility = visibility;
		if (!visibility) form.deleteAll();
	}
}
