package pl.obrodex.ariadna.event;

/**
 * Event types are plain ints used as keys into the handler mapping; each type should have at most
 * one handler.
 */
public class Event {
	public static int UNKNOWN = 0;

	public static int KEY_INPUT = 1;

	public static int GPS_POSITION = 2;

	public static int BT_DISCOVERY = 3;

	public static int EXHIBIT_CODE = 4;

	public static int STARTUP = 5;

	public static int SHUTDOWN = 6;

	public static int GPS_STATUS = 7; // GPS status has changed

	public static int GPS_BT_SEARCH = 8; // Search for BT devices for GPS

	public static int GPS_STARTUP = 9; // Initialize GPS

	public static int GPS_SHUTDOWN = 10; // Shutdown GPS

	public static int BT_GPS_SEARCH = 11; // Search for BT devices - in order

	// to choose GPS

	public static int BT_GPS_COMPLETE = 12; // Show dialog with list of

	// BT devices and user should

	// choose GPS

	public static int DOWNLOAD = 13;

	public static int BUS_STOP = 14;

	public static int GPS_FIX = 15;

	public static int PASSIVE_EXHIBIT_CODE = 16; // exhibit code found by

	// passive BT device scanning

	public static int BT_CYCLIC_SCANNER = 17;
	
	public static int AUDIO = 18;

	public static int LOAD_RESOURCE = 19;
	
	public static int DISPLAY = 20;

	public static int BUTTON = 21;
	
	/**
	 * data is event-specific and may be null; handlers cast it to the type they expect.
	 */
	protected int type = UNKNOWN;

	protected Object data;

	public Event(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

}
