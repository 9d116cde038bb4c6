/*
 * Turns a finished Bluetooth search into a list for choosing a GPS, but only when a GPS search was
 * requested. Choosing a device saves its address as BT_GPS_ADDRESS and starts the GPS if it uses
 * Bluetooth. Either command then queues a DISPLAY event for the main GUI.
 */
package pl.obrodex.ariadna.event.handlers;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import pl.obrodex.ariadna.config.Config;
import pl.obrodex.ariadna.config.SettingsKeys;
import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

public class BluetoothCompleteHandler extends AbstractHandler implements CommandListener {
	private final List selection = new List("Bluetooth GPS", Choice.IMPLICIT);

	private final Command selectCommand;

	private final Command cancelCommand;

	/**
	 * Kept in the same order as the list entries, so the selected index picks the device.
	 */
	RemoteDevice[] remoteDevices;

	public BluetoothCompleteHandler(EventHandler eventHandler) {
		super(eventHandler, null, Event.BT_GPS_COMPLETE);
		selection.setSelectCommand(selectCommand = new Command("Zapisz", Command.SCREEN, 0));
		selection.addCommand(cancelCommand = new Command("Anuluj", Command.CANCEL, 1));
		selection.setCommandListener(this);	
	}

	public void commandAction(Command c, Displayable d) {
		if (c == selectCommand) {
			int idx = selection.getSelectedIndex();
			// An index of -1 (nothing selected) or one beyond the array is ignored.
			if (remoteDevices != null && idx >= 0 && idx < remoteDevices.length) {
				try {
					Config.getInstance().setValue(SettingsKeys.BT_GPS_ADDRESS, remoteDevices[idx].getBluetoothAddress());
					Config.getInstance().save();
					if (eventHandler.getGps().isBluetoothInUse())
						eventHandler.getGps().startGPS();
				} catch (IOException ex) {
					Logger.error(ex);
				}
			}
		} else if (c == cancelCommand) {
		}
		eventHandler.add(new Event(Event.DISPLAY, eventHandler.getGui()));
	}

	protected void trigger(Object data) {
		Logger.info("BT search completed");

		if (!eventHandler.isFindBTGPS()) {
			return;
		}
		// Cleared before the null check, so a search that found nothing also ends the request.
		eventHandler.setFindBTGPS(false);

		if (data == null) {
			Logger.info("No devices found!");
			return;
		}
		selection.deleteAll();

		RemoteDevice[] devices = (RemoteDevice[]) data;
		remoteDevices = devices;
		for (int i = 0; i < devices.length; i++) {
			String name;

			try {
				// false lets the Bluetooth stack return a cached name instead of asking the
				// device; on failure the entry shows "-".
				name = devices[i].getFriendlyName(false);
			} catch (IOException e) {
				name = "-";
				Logger.error(e);
			}

			selection.insert(i, name, null);
		}

		eventHandler.getGui().getDisplay().setCurrent(selection);
	}
}
