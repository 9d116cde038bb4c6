/*
 * Plays AMR sound files named by AUDIO events and handles volume and pause commands. A String key
 * is looked up in the /audio mapping to get a list of files, while a String[] is used directly;
 * either one replaces whatever is queued or playing. The playing thread waits on lock, and on each
 * wakeup it takes one file name and starts it on a new thread. End of media, a missing file or a
 * failure notifies lock again, which releases the next file. lock guards the queue, the player
 * table and currentPlayer.
 */
package pl.obrodex.ariadna.event.handlers;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.event.Queue;
import pl.obrodex.ariadna.resources.ResourceReader;
import pl.obrodex.ariadna.util.Logger;

public class AudioHandler extends AbstractHandler implements PlayerListener {
	final Object lock = new Object();

	final Queue repertoire = new Queue();

	/**
	 * Maps each started player to its file name, so a new request can stop them all.
	 */
	final Hashtable players = new Hashtable();

	/**
	 * Replaces the queue rather than appending to it. If ["a","b"] is playing a, a request for
	 * ["c"] stops a's player, drops b, and the single notify starts c.
	 */
	private void enqueueSound(String[] toPlay) {
		if (toPlay != null) {
			synchronized (lock) {
				repertoire.clear();
				Enumeration e = players.keys();
				while (e.hasMoreElements()) {
					Object key =  e.nextElement();
					Object value =  players.get(key);
					Logger.info("Stopping player of " + value);
					stopPlayer((Player) key);
				}
				players.clear();

				for (int i = 0; i < toPlay.length; i++) {
					Logger.info("Enqueueing: " + toPlay[i]);
					repertoire.add(toPlay[i]);
				}
				Logger.info("Notifying player");
				lock.notify();
			}
		}
	}

	/**
	 * Each check reads the state again, so a started player goes through stop, deallocate and
	 * close in one call and ends CLOSED. A prefetched player starts at deallocate.
	 */
	private void stopPlayer(Player player) {
		if (player == null) {
			return;
		}
		synchronized (lock) {
			if (player.getState() == Player.STARTED) {
				try {
					Logger.info("Stopping player");
					player.stop();
				} catch (MediaException e) {
					Logger.error("stopPlayer", e);
				}
			}

			if (player.getState() == Player.PREFETCHED) {
				Logger.info("Deallocating");
				player.deallocate();
			}
			if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
				Logger.info("Closing player");
				player.close();
			}
		}
		Logger.info("Player closed");
	}

	final Thread playingThread = new Thread() {
		public void run() {
			while (true) {
				try {
					// Waits once per file: each notify releases at most one queued name, and any
					// Throwable restarts the loop.
					while (true) {
						synchronized (lock) {
							lock.wait();
						}
						String toPlay = (String) repertoire.remove();
						if (toPlay != null) {
							startPlaying(toPlay);
						}
					}
				} catch (Throwable e) {
					Logger.error("playingThread", e);
				}
			}
		}
	};

	private Player currentPlayer;

	private static final int VOLUME_STEP = 5;

	private static final int VOLUME_MAX = 100;

	private static final int VOLUME_MIN = 5;

	/**
	 * Runs on its own thread so the playing thread can go back to waiting at once; the next file
	 * then waits for this player's end of media.
	 */
	final void startPlaying(final String musicFile) {
		Logger.debug("Playing: " + musicFile);

		final AudioHandler listener = this;
		new Thread(new Runnable() {
			public void run() {
				InputStream stream = null;
				try {
					stream = ResourceReader.open(musicFile);
					if (stream != null) {
						currentPlayer = Manager.createPlayer(stream, ENCODING);
						players.put(currentPlayer, musicFile);
						currentPlayer.addPlayerListener(listener);
						Logger.debug("Stream available");
						currentPlayer.realize();
						currentPlayer.prefetch();
						currentPlayer.start();
						Logger.debug("Player started");
					} else {
						// No end of media follows, so the next queued sound is let go here.
						synchronized (lock) {
							lock.notify();
						}
					}
				} catch (Throwable t) {
					Logger.info(musicFile + ": " + t.getMessage());
					Logger.error(t);
					synchronized (lock) {
						stopPlayer(currentPlayer);
						currentPlayer = null;
						// No end of media follows, so the next queued sound is let go here.
						lock.notify();
					}
					try {
						if (stream != null) stream.close();
					} catch (Throwable e) {
						Logger.error(e);
					}
				}
			}
		}).start();
	}

	public AudioHandler(EventHandler eventHandler) {
		super(eventHandler, "/audio", Event.AUDIO);
		playingThread.start();
	}

	/**
	 * /audio values are comma-separated file lists, stored as String[].
	 */
	protected Object getValue(String str) {
		return getArrayValue(str);
	}

	/**
	 * trigger matches these command objects by identity, so callers must pass these exact
	 * instances. An equal new Integer is neither a command nor a String, so it is ignored.
	 */
	public static final Integer INCREASE_VOLUME = new Integer(VOLUME_STEP);

	public static final Integer DECREASE_VOLUME = new Integer(-VOLUME_STEP);

	public static final Integer PAUSE = new Integer(0);

	public static final Integer TURN_OFF = new Integer(VOLUME_MAX);

	protected void trigger(Object data) {
		if (data == null) {
			return;
		}

		if (data == INCREASE_VOLUME) { // increase volume
			changeVolume(INCREASE_VOLUME.intValue());
		} else if (data == DECREASE_VOLUME) { // decrease volume
			changeVolume(DECREASE_VOLUME.intValue());
		} else if (data == PAUSE) { // pause
			pause();
		} else if (data == TURN_OFF) { // turn off
			turnOff();
		} else if (data instanceof String) { // String keys
			String[] toPlay = (String[]) map.get(data);
			if (toPlay != null) {
				enqueueSound(toPlay);
			}
		}

		// A String[] is not a String, so only this branch handles it.
		if (data instanceof String[]) { // String[]
			enqueueSound((String[]) data);
		}
	}

	int volume = 100;

	private static final String ENCODING = "audio/amr";

	public static final String MSG_ERROR = "error";

	public static final String MSG_START = "start";

	public static final String MSG_HELP = "help";

	public static final String MSG_BT_DISABLED = "bterror";

	public static final String MSG_GPS_DISABLED = "gpserror";

	public static final String MSG_GPS_TURNED_ON = "gpsrun";

	public static final String MSG_DOWNLOAD_COMPLETED = "allmsg";

	public static final String MSG_CONNECTION_ERROR = "cnnerror";

	public static final String MSG_DOWNLOADING = "cnnrun";

	public static final String MSG_DISK_FULL = "diskfull";

	public static final String MSG_DOWNLOAD_INITIATED = "cnninit";

	/**
	 * Clamps the level to 5..100: at level 98, +5 gives 100; at level 7, -5 gives 5. Without a
	 * control, only the stored volume changes. The result is sent as a DISPLAY event carrying an
	 * int[].
	 */
	public void changeVolume(int value) {
		synchronized (lock) {
			if (currentPlayer == null) {
				return;
			}

			// A closed player (its sound ended or was turned off) has no controls.
			VolumeControl vc = currentPlayer.getState() == Player.CLOSED ? null
					: (VolumeControl) currentPlayer.getControl("VolumeControl");
			if (vc == null) {
				volume = Math.min(VOLUME_MAX, Math.max(VOLUME_MIN, volume + value));
			} else {
				volume = Math.min(VOLUME_MAX, Math.max(VOLUME_MIN, vc.getLevel() + value));
				vc.setLevel(volume);
			}

			eventHandler.add(new Event(Event.DISPLAY, new int[] { volume }));
		}
	}

	/**
	 * Throws MediaException unless the platform lists audio/amr among its supported content types;
	 * a null list counts as unsupported.
	 */
	void checkSupportedFormats() throws MediaException {
		String[] types = Manager.getSupportedContentTypes(null);
		boolean ok = false;
		if (types != null) {
			for (int i = 0; i < types.length; i++) {
				if (types[i] != null && ENCODING.equals(types[i])) {
					ok = true;
					break;
				}
			}
		}
		if (!ok) {
			throw new MediaException("Nieobsługiwany format plików audio!");
		}
	}

	/**
	 * Only END_OF_MEDIA is acted on: the finished player is closed and dropped, and notify
	 * releases the next queued file.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			synchronized (lock) {
				Logger.info("End of media, notifying");
				stopPlayer(player);
				players.remove(player);
				lock.notify();
			}
		}
	}

	/**
	 * Synchronized on this, not on lock; stopPlayer takes lock itself. currentPlayer stays set,
	 * now in the closed state.
	 */
	public synchronized void turnOff() {
		stopPlayer(currentPlayer);
	}

	/**
	 * Toggles playback: a started player is stopped, leaving it PREFETCHED, and a prefetched
	 * player is started again; each change is reported by a DISPLAY event. Other states do
	 * nothing.
	 */
	private void pause() {
		synchronized (lock) {
			if (currentPlayer == null) {
				return;
			}
			int state = currentPlayer.getState();
			try {
				if (state == Player.STARTED) {
					currentPlayer.stop();
					eventHandler.add(new Event(Event.DISPLAY, DisplayHandler.PAUSE));
				} else if (state == Player.PREFETCHED) {
					currentPlayer.start();
					eventHandler.add(new Event(Event.DISPLAY, DisplayHandler.PLAY));
				}

			} catch (MediaException e) {
				Logger.error("pause", e);
			}
		}
	}
}
