/*
 * Zero-based slot numbers for Config values, each one past the previous. NUM_RECORDS, one past the
 * last slot, is the count of seven records that Config pads its store to.
 */
package pl.obrodex.ariadna.config;

public class SettingsKeys {
	public static final int AUDIO_PATH = 0;
	public static final int BT_GPS_ADDRESS = AUDIO_PATH+1;
	public static final int SOUND_DISABLED = BT_GPS_ADDRESS+1;
	public static final int INTERNAL_GPS = SOUND_DISABLED+1;
	public static final int RECORD_STORE_CHUNK_SIZE = INTERNAL_GPS+1;
	public static final int LAST_DOWNLOADED_FILE_NAME = RECORD_STORE_CHUNK_SIZE + 1;
	public static final int HAVE_ALL_FILES = LAST_DOWNLOADED_FILE_NAME + 1;
	public static final int NUM_RECORDS = HAVE_ALL_FILES + 1;
}
