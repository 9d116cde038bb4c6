/*
 * Handles each Bluetooth device found in a scan. The device address is upper-cased and looked up
 * in the handler's map. In each entry, element 0 is an exhibit code. Later elements are taken as
 * blocking exhibit codes, unless one of them is 12 characters long; in that case the entry is sent
 * on as a download event. Each found device is also reported to the Detector when one exists. The
 * exhibit codes from the last three calls are kept in a three-slot ring buffer, which decides
 * whether a blocked exhibit may fire.
 */
package pl.obrodex.ariadna.event.handlers;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Detector;
import pl.obrodex.ariadna.util.Logger;

public class BluetoothDiscoveryHandler extends AbstractHandler {

	public BluetoothDiscoveryHandler(EventHandler eventHandler) {
		super(eventHandler,"/bt",Event.BT_DISCOVERY);
	}

	final static String DOWNLOAD_NEARBY = "+";
	
	/**
	 * Length of a Bluetooth address written as 12 hex digits without separators.
	 * containsForbiddenExhibits uses it to tell address elements from exhibit codes.
	 */
	final static int MAC_ADDR_LENGTH    = 12;
	final static int TURNS_REMEMBERED    = 3;
	
	/**
	 * Ring buffer indexed by currentTurn. Each slot holds the exhibit code seen in one call, or an
	 * empty array when that device had no entry. A slot stays null until it is first written.
	 */
	String lastDetectedExhibits[][] = new String[TURNS_REMEMBERED][];
	private int currentTurn = 0;
	
	protected void trigger(Object value) {
		RemoteDevice dev = (RemoteDevice)value;
		String address = dev.getBluetoothAddress();
		
		if (null==address) return;
		
		// getKey upper-cases the map keys, so the lookup only matches an upper-cased address.
		address = address.toUpperCase();
		
		String[] entry = (String[]) map.get(address);
		Logger.info("\""+address+"\" -> "+(entry==null?null:entry[0]));
        
        Detector detector = Detector.getInstance();
        if (detector != null) {
            // Devices with no map entry are still listed, under N/A.
            detector.addDevice(address, entry == null ? "N/A" : entry[0]);
            detector.addDevice(dev);
            detector.bringToFront();
        }
		
		Vector currentDevices = new Vector();

		if (entry != null && entry.length > 0) {
			currentDevices.addElement(entry[0]);
			
			if (containsForbiddenExhibits(entry)) {
				Logger.info("Checking forbidden exhibits");
				boolean forbiddenDetected = false;
				String detected = null;
				// The slot at currentTurn still holds the call from three calls back, because it
				// is overwritten only below, so the previous three calls are checked. For example,
				// entry {"12","7"} is suppressed if any of those calls saw exhibit 7. After a
				// match the loop conditions fail, which leaves detected on the matching code.
				for (int k = 0; k < TURNS_REMEMBERED; k++) {
					if (lastDetectedExhibits[k] == null) {
						Logger.info("LastDetectedExhibits empty for "+k);
					} else {
						for (int i = 0; !forbiddenDetected && i < lastDetectedExhibits[k].length; i++) {
							for (int j = 1; !forbiddenDetected && j < entry.length; j++) {
								Logger.info("CMP: " + entry[j] + " ? "+ lastDetectedExhibits[k][i]);
								forbiddenDetected = entry[j].equals(lastDetectedExhibits[k][i]);
								
								detected = lastDetectedExhibits[k][i]; 
							}
						}
						
					}
				}
				
				if (forbiddenDetected) {
					Logger.info(detected+" is forbidden; "+entry[0]+" disabled");
				} else {
					eventHandler.add(new Event(Event.PASSIVE_EXHIBIT_CODE, entry[0]));
				}
			} else {
				// A first element of + means the entry only carries downloads and raises no
				// exhibit event.
				if (!DOWNLOAD_NEARBY.equals(entry[0])) {
					eventHandler.add(new Event(Event.PASSIVE_EXHIBIT_CODE, entry[0]));
				}
				if (entry.length > 1) {
					eventHandler.add(new Event(Event.DOWNLOAD, entry));
				}
			}
		}

		// Written even when nothing matched. An unknown device therefore overwrites the oldest
		// slot, and an exhibit ages out after three calls.
		lastDetectedExhibits[currentTurn] = new String[currentDevices.size()];
		currentDevices.copyInto(lastDetectedExhibits[currentTurn]);
		
		currentTurn = (currentTurn+1) % TURNS_REMEMBERED;
	}

	/**
	 * True when the entry has at least one element after the exhibit code and none of those
	 * elements has address length. For example, {"5","3","8"} is a blocking list, while
	 * {"+","001122AABBCC"} is not.
	 */
	private boolean containsForbiddenExhibits(String[] entry) {
		for (int i = 1; i < entry.length; i++) {
			if(entry[i].length() == MAC_ADDR_LENGTH) return false;
		}
		return entry.length > 1;
	}

	protected Object getKey(String key) {
		if(key!=null) return key.toUpperCase();
		return null;
	}
	
	protected Object getValue(String arg) {
		return getArrayValue(arg);
	}

	/**
	 * Null or empty arrays are dropped, so entries stored through this method always have an
	 * exhibit code at index 0.
	 */
	protected void putInMap(Object key, Object value) {
		// remove empty entries
		if(value!=null && ((String[])value).length>0) super.putInMap(key,value);
	}
}
