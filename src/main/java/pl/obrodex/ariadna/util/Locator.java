/*
 * Shows the current position readout: latitude, longitude, fix, distance and exhibit as labelled
 * text rows. The items are owned here and placed on the form by LocatorForm. Setters only change
 * item text, so the visible form updates in place. A single instance exists only while visibility
 * is on, and turning it off drops it, so the next instance starts with blank rows.
 */
package pl.obrodex.ariadna.util;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import pl.obrodex.ariadna.GUI;

public class Locator {
	static GUI gui;
	final StringItem lat = new StringItem("Lat: ", "");
	final StringItem lon = new StringItem("Lon: ", "");
	final StringItem fix = new StringItem("Fix: ", "");
	final StringItem dst = new StringItem("Dst: ", "");
	final StringItem exh = new StringItem("Exh: ", "");
	/**
	 * Declared after the items so that they already exist when LocatorForm appends them during
	 * construction.
	 */
	private final Form form = new LocatorForm(this, "Współrzędne");

	public static void setGUI(GUI lGui) {
		gui = lGui;
	}

	public void setLat(int d) {
		lat.setText(String.valueOf(d));
	}

	public void setLon(int d) {
		lon.setText(String.valueOf(d));
	}

	public void setFix(String str) {
		fix.setText(str);
	}

	public void setDst(int d) {
		dst.setText(String.valueOf(d));
	}

	public void setExh(String str) {
		exh.setText(str);
	}

	public void bringToFront() {
		if (gui != null)
			gui.getDisplay().setCurrent(form);
	}

	public Form getForm() {
		return form;
	}

	static boolean visibility = false;
	public static void setVisibility(boolean visibility) {
		Locator.visibility = visibility;
		if (!visibility)
			instance = null;
		else if (gui != null)
			gui.getDisplay().setCurrent(getInstance().form);
	}
	private static Locator instance;
	private Locator() {}
	/**
	 * Null while hidden, so callers must check the result before calling setters.
	 */
	public static Locator getInstance() {
		if (!visibility) return null;
		if (instance == null) instance = new Locator();
		return instance;
	}
}
