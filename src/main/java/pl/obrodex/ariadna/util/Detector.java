/*
 * Shows discovered Bluetooth devices as address and name rows on one form. The form belongs to a
 * lazily created instance that exists only while visibility is on, so turning visibility off drops
 * the instance and the next one starts with an empty list. Screen switches happen only once the
 * static GUI is set.
 */
package pl.obrodex.ariadna.util;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import pl.obrodex.ariadna.GUI;

public class Detector {
	static GUI gui;
	private final Form form = new DetectorForm(this, "Bluetooth");
	
	public static void setGUI(GUI lGui) {
		gui = lGui;
	}
	
	public void clearList() {
		form.deleteAll();
	}
	
	public void addDevice(RemoteDevice device) {
		try {
			form.append(new StringItem(device.getBluetoothAddress(), " " + device.getFriendlyName(true)));
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	public void addDevice(String addr, String exhibit) {
		form.append(new StringItem(addr, " " + exhibit));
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
		Detector.visibility = visibility;
		if (!visibility)
			instance = null;
		else if (gui != null)
			gui.getDisplay().setCurrent(getInstance().form);
	}
	private static Detector instance;
	private Detector() {}
	public static Detector getInstance() {
		// Returns null while hidden, so callers must check the result before adding devices.
		if (!visibility) return null;
		if (instance == null) instance = new Detector();
		return instance;
	}
}
