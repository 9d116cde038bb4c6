package pl.obrodex.ariadna.event.handlers;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Detector;
import pl.obrodex.ariadna.util.Logger;

/**
 * Reacts to one discovered Bluetooth device by looking up its upper-cased address in the handler's
 * map, then raising exhibit and download events for it.
 */
public class BluetoothDiscoveryHandler extends AbstractHandler {

	public BluetoothDiscoveryHandler(EventHandler eventHandler) {
		super(eventHandler,"/bt",Event.BT_DISCOVERY);
	}

	final static String DOWNLOAD_NEARBY = "+";
	
	final static int MAC_ADDR_LENGTH    = 12;
	final static int TURNS_REMEMBERED    = 3;
	
	/**
	 * Ring buffer of the exhibit codes seen in the last TURNS_REMEMBERED triggers; a slot stays
	 * null until its turn is first written.
	 */
	String lastDetectedExhibits[][] = new String[TURNS_REMEMBERED][];
	private int currentTurn = 0;
	
	protected void trigger(Object value) {
		RemoteDevice dev = (RemoteDevice)value;
		String address = dev.getBluetoothAddress();
		
		if (null==address) return;
		
		// Keys are upper-cased in getKey, so the lookup address must be upper-cased too or the
		// lookup would miss.
		address = address.toUpperCase();
		
		// Entry layout: element 0 is the exhibit code, the rest are either forbidden exhibit codes
		// or 12-character addresses.
		String[] value1 = (String[]) map.get(address);
		Logger.info("\""+address+"\" -> "+(value1==null?null:value1[0]));
        
        Detector detector = Detector.getInstance();
        if (detector != null) {
            detector.addDevice(address, value1 == null ? "N/A" : value1[0]);
            detector.addDevice(dev);
            detector.bringToFront();
        }
		
		Vector currentDevices = new Vector();

		if (value1 != null && value1.length > 0) {
			currentDevices.addElement(value1[0]);
			
			if (containsForbiddenExhibits(value1)) {
				Logger.info("Checking forbidden exhibits");
				boolean forbiddenDetected = false;
				String detected = null;
				// The exhibit is suppressed if any of its forbidden codes was detected in any of
				// the remembered turns.
				for (int k = 0; k < TURNS_REMEMBERED; k++) {
					if (lastDetectedExhibits[k] == null) {
						Logger.info("LastDetectedExhibits empty for "+k);
					} else {
						for (int i = 0; !forbiddenDetected && i < lastDetectedExhibits[k].length; i++) {
							for (int j = 1; !forbiddenDetected && j < value1.length; j++) {
								Logger.info("CMP: " + value1[j] + " ? "+ lastDetectedExhibits[k][i]);
								forbiddenDetected = value1[j].equals(lastDetectedExhibits[k][i]);
								
								// This assignment runs on every comparison, so when nothing
								// matches it holds the last compared code; it is only logged when
								// a match was found.
								detected = lastDetectedExhibits[k][i]; 
							}
						}
						
					}
				}
				
				if (forbiddenDetected) {
					Logger.info(detected+" is forbidden; "+value1[0]+" disabled");
				} else {
					eventHandler.add(new Event(Event.PASSIVE_EXHIBIT_CODE, value1[0]));
				}
			} else {
				// The "+" entry only triggers downloads and never becomes a passive exhibit.
				if (!DOWNLOAD_NEARBY.equals(value1[0])) {
					eventHandler.add(new Event(Event.PASSIVE_EXHIBIT_CODE, value1[0]));
				}
				if (value1.length > 1) {
					eventHandler.add(new Event(Event.DOWNLOAD, value1));
				}
			}
		}

		// Written on every trigger, even for unknown devices, so an unknown device stores an empty
		// turn and pushes older detections out of the buffer.
		lastDetectedExhibits[currentTurn] = new String[currentDevices.size()];
		currentDevices.copyInto(lastDetectedExhibits[currentTurn]);
		
		currentTurn = (currentTurn+1) % TURNS_REMEMBERED;
	}

	/**
	 * True only when there is at least one extra element and none of them is 12 characters long; a
	 * single address-length element turns the whole entry into a download list.
	 */
	private boolean containsForbiddenExhibits(String[] value1) {
		for (int i = 1; i < value1.length; i++) {
			if(value1[i].length() == MAC_ADDR_LENGTH) return false;
		}
		return value1.length > 1;
	}

	protected Object getKey(String key) {
		if(key!=null) return key.toUpperCase();
		return null;
	}
	
	protected Object getValue(String arg) {
		return getArrayValue(arg);
	}

	/**
	 * Drops null and zero-length values so that element 0 can always be read in trigger.
	 */
	protected void putInMap(Object key, Object value) {
		// remove empty entries
		if(value!=null && ((String[])value).length>0) super.putInMap(key,value);
	}
}
