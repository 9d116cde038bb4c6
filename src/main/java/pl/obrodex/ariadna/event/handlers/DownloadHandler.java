/*
 * Runs a background job that fetches missing audio files, either over GPRS one file at a time or
 * over Bluetooth in one batch, and then records whether every file is present. The file list comes
 * from the numeric keys of the "/audio" mapping: putInMap collects their array values in list,
 * getFullFileList flattens them, and getDownloadList keeps only the files ResourceReader reports
 * as unavailable. trigger sets the mode from an Integer, forwards int[] progress to updateProgress
 * and picks a remote device. The worker thread stops the cyclic Bluetooth scanner and waits for
 * confirmation, then downloads. In its finally block it saves HAVE_ALL_FILES and restarts the
 * scanner. The fields working, downloadedAll, downloadMode and lastDownloadTime are shared by
 * trigger, the worker and progress reporting.
 */
package pl.obrodex.ariadna.event.handlers;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

import pl.obrodex.ariadna.bluetooth.BluetoothCatcher;
import pl.obrodex.ariadna.config.Config;
import pl.obrodex.ariadna.config.SettingsKeys;
import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.resources.ResourceReader;
import pl.obrodex.ariadna.storage.StorageManagement;
import pl.obrodex.ariadna.util.Logger;

/**
 * Handler for all events regarding downloads
 */
public class DownloadHandler extends AbstractHandler {

    public DownloadHandler(final EventHandler eventHandler) {
        super(eventHandler, "/audio", Event.DOWNLOAD);
    }

    /**
     * Mapping values are parsed as arrays, which getFullFileList later reads back as String[].
     */
    protected Object getValue(final String value) {
        return getArrayValue(value);
    }


    /**
     * Only entries whose key parses as an int are kept, so "12" is stored and "init" is dropped.
     * Each kept value is appended to list in mapping order as well as stored in the map, so a
     * repeated numeric key adds its value to list again.
     */
    protected void putInMap(final Object key, final Object value) {
        try {
            Integer.parseInt((String) key);
            list.addElement(value);
            super.putInMap(key, value);
        } catch (NumberFormatException nfe) {
            // key value is not a number - ignoring
        }
    }

    /**
     * True from the moment a worker is started until that worker's finally block clears it.
     */
    boolean working = false;

    /**
     * Reloaded from the saved config on each trigger, overwritten by the worker, and saved in the
     * worker's finally block.
     */
    boolean downloadedAll = false;

    /**
     * Created lazily by the first trigger that gets past the HAVE_ALL_FILES check, then reused by
     * checkAllFiles.
     */
    BluetoothCatcher bluetoothCatcher;

    /**
     * Minimum gap of 10 s between spoken progress messages, measured from lastDownloadTime.
     */
    private static final int DOWNLOADING_MESSAGE_PERIOD = 10000;

    /**
     * 480000 ms is 8 minutes. The worker waits this long on success, and checkAllFiles waits the
     * same on its own lock.
     */
    private static final int WAIT_BLUETOOTH_DOWNLOAD = 480000;

    /**
     * 540000 ms is 9 minutes, the wait for each single GPRS file.
     */
    private static final int WAIT_GPRS_DOWNLOAD = 540000;

    /**
     * Time of the last spoken progress message; it starts at 0, so the first check always speaks.
     */
    private long lastDownloadTime;

    protected void trigger(final Object data) {

        if (data instanceof Integer) {
            downloadMode = (Integer) data;
            // downloadedAll here still holds the value from the previous trigger or worker,
            // because it is reloaded only below.
            if (downloadedAll && downloadMode == DownloadHandler.DOWNLOAD_GPRS) {
                eventHandler.add(new Event(Event.AUDIO, "allmsg"));
                eventHandler.add(new Event(Event.DISPLAY, DisplayHandler.CLEAR));
            }
        } else if (data instanceof int[]) {
            updateProgress((int[]) data);
        }

        // A stored true ends every trigger here, after the mode update and progress forwarding
        // above have already run.
        downloadedAll = Config.getInstance().getBoolean(SettingsKeys.HAVE_ALL_FILES);

        if (downloadedAll) {
            Logger.info("Have already all files");
            return;
        }

        final RemoteDevice rd;

        if (data instanceof RemoteDevice) {
            rd = (RemoteDevice) data;
            // While a worker runs, the mode is left alone, so a running GPRS job keeps its mode.
            if (!working) {
                downloadMode = DOWNLOAD_BT;
            }
        } else if (data instanceof String[] && ((String[]) data).length > 1) {
            // Element 0 is skipped and one of the rest is picked by the clock. For length 4,
            // randomId is millis % 3, in 0..2, giving device 1..3; for length 2, randomId stays 0
            // and device 1 is used.
            int randomId = 0;
            String[] devices = (String[]) data;
            if (devices.length > 2) {
                randomId = (int) (System.currentTimeMillis() % (devices.length - 1));
            }
            Logger.info("Taking device #" + (randomId + 1) + " " + devices[randomId + 1]);
            rd = new RD(this, devices[randomId + 1]);
        } else {
            // Integer, int[] and any other data leave rd null, and the Bluetooth path then
            // receives null.
            rd = null;
        }

        Logger.info("Checking files...");

        if (bluetoothCatcher == null) {
            bluetoothCatcher = new BluetoothCatcher();
        }

        // The working flag is set before the thread starts, so a second trigger does not start
        // another one.
        if (!working) {
            working = true;
            new Thread() {
                public void run() {
                    try {
                        // stop bluetooth scanning and await for confirmation
                        eventHandler.add(new Event(Event.BT_CYCLIC_SCANNER, BluetoothScannerHandler.STOP_AND_BLOCK_TILL_CONFIRMED));
                        synchronized (BluetoothScannerHandler.STOP_AND_BLOCK_TILL_CONFIRMED) {
                            if (!BluetoothScannerHandler.STOP_AND_BLOCK_TILL_CONFIRMED[0]) {
                                Logger.info("Awaiting for stop");
                                BluetoothScannerHandler.STOP_AND_BLOCK_TILL_CONFIRMED.wait();
                                Logger.info("Stop confirmed");
                            } else {
                                Logger.info("Was already stopped");
                            }
                        }

                        Logger.info("Preparing for download");
                        int available = 0;

                        eventHandler.add(new Event(Event.AUDIO, "cnninit"));

                        final String[] fileNames = getFullFileList();
                        Logger.info(fileNames);
                        final String[] toDownload = getDownloadList(fileNames);
                        final int totalFilesToDownload = toDownload.length;

                        // With nothing missing, the finally block still saves true and restarts
                        // the scanner.
                        if (totalFilesToDownload == 0) {
                            eventHandler.add(new Event(Event.AUDIO, "allmsg"));
                            downloadedAll = true;
                            return;
                        }

                        // allFiles holds one code per file: 0 not started, 3 in progress, 2 done,
                        // 1 failed. Each change is sent to the display. The loop stops at the
                        // first failure, so later cells stay 0.
                        if (downloadMode == DownloadHandler.DOWNLOAD_GPRS) {
                            int[] allFiles = new int[totalFilesToDownload];
                            // Created once per job so checkSingleFile keeps its flags across
                            // files.
                            final boolean[] firstDownloadFirstFailure = new boolean[2];
                            for (int i = 0; i < totalFilesToDownload; i++) {
                                allFiles[i] = 3;
                                eventHandler.add(new Event(Event.DISPLAY, allFiles));

                                ResourceReader.setLastDownloadedFileName(toDownload[i]);
                                Logger.info("Last downloaded file set");
                                boolean downloaded = checkSingleFile(toDownload[i], firstDownloadFirstFailure, i, totalFilesToDownload);
                                available += downloaded ? 1 : 0;
                                allFiles[i] = downloaded ? 2 : 1;

                                if (!downloaded) {
                                    Logger.info("Deleting incomplete files");
                                    // The partial file is removed so the next availability check
                                    // does not count it as present.
                                    StorageManagement.delete(toDownload[i]);
                                }

                                Logger.info("Last downloaded file cleared");
                                ResourceReader.setLastDownloadedFileName(null);
                                eventHandler.add(new Event(Event.DISPLAY, allFiles));
                                if (!downloaded) {
                                    break;
                                }
                            }
                            Logger.info("Available: " + available + "/" + totalFilesToDownload);
                            // For example, with 5 to download and the third failing, available is
                            // 2 and downloadedAll is false.
                            downloadedAll = (available == totalFilesToDownload);
                            Logger.info("DownloadedAll: " + downloadedAll);
                        } else if (downloadMode == DownloadHandler.DOWNLOAD_BT) {
                            // The Bluetooth transfer runs on its own thread, started under the
                            // lock so that its notify comes after the wait; the wait gives up
                            // after WAIT_BLUETOOTH_DOWNLOAD, and success stays false if it was
                            // never set.
                            final boolean[] success = new boolean[1];
                            synchronized (success) {
                                new Thread() {
                                    public void run() {
                                        checkAllFiles(toDownload, rd, success);
                                    }
                                }.start();
                                try {
                                    Logger.info("Waiting for checkAllFiles");
                                    success.wait(WAIT_BLUETOOTH_DOWNLOAD);
                                } catch (InterruptedException ie) {
                                    Logger.error(ie);
                                }
                            }
                            downloadedAll = success[0];
                            Logger.info("DownloadedAll: " + downloadedAll);
                        }

                        if (downloadedAll) {
                            eventHandler.add(new Event(Event.AUDIO, "allmsg"));
                            // On success a PASSIVE_EXHIBIT_CODE event is also sent, with null
                            // data.
                            eventHandler.add(new Event(Event.PASSIVE_EXHIBIT_CODE, null));
                        } else {
                            eventHandler.add(new Event(Event.AUDIO, "cnnerror"));
                        }
                    } catch (Throwable t) {
                        // Any Throwable, including an interrupted scanner wait, ends the job with
                        // cnnerror; the finally block still runs.
                        Logger.info("Exception in the download thread");
                        Logger.error(t);
                        eventHandler.add(new Event(Event.AUDIO, "cnnerror"));
                    } finally {
                        // The status is saved on every path, so the config check in the next
                        // trigger sees it. working is cleared before the scanner restart is
                        // queued.
                        Logger.info("Saving download status: " + downloadedAll);
                        Config.getInstance().setValue(SettingsKeys.HAVE_ALL_FILES, String.valueOf(downloadedAll));
                        Config.getInstance().save();

                        eventHandler.add(new Event(Event.DISPLAY, DisplayHandler.CLEAR));

                        Logger.info("Scanner started");
                        working = false;
                        eventHandler.add(new Event(Event.BT_CYCLIC_SCANNER, BluetoothScannerHandler.START));
                    }
                }
            }.start();
        }
    }

    /**
     * The first pass sums the lengths and the second copies each array in list order. For example,
     * [a,b] and [c] become [a,b,c]; an empty list gives a zero-length array, which the worker
     * treats as nothing to download.
     */
    final String[] getFullFileList() {
        int totalSize = 0;
        for (int i = 0; i < list.size(); i++) {
            totalSize += ((String[]) list.elementAt(i)).length;
        }

        final String[] fileNames = new String[totalSize];
        int idx = 0;
        for (int i = 0; i < list.size(); i++) {
            String[] arr = (String[]) list.elementAt(i);
            System.arraycopy(arr, 0, fileNames, idx, arr.length);
            idx += arr.length;
        }
        return fileNames;
    }

    /**
     * Returns true if the file is already available or has been downloaded successfully.
     *
     * firstDownloadFirstFailure:
     * [0] - cnninit has already been played; it is played only once, before the first download
     * [1] - the previous download failed; cnnerror is played instead of the progress message
     */
    final boolean checkSingleFile(final String filename, final boolean[] firstDownloadFirstFailure, final int current, final int total) {
        try {
            // Outside GPRS mode this returns false without checking anything.
            if (downloadMode != DownloadHandler.DOWNLOAD_GPRS) {
                Logger.info("Only for GPRS");
                return false;
            }

            // A file already present counts as success with no download. An IOException from the
            // check is caught below and returns false.
            if (ResourceReader.isAvailable(filename)) {
                return true;
            } else {
                if (!firstDownloadFirstFailure[0]) {
                    eventHandler.add(new Event(Event.AUDIO, "cnninit"));
                }
                firstDownloadFirstFailure[0] = true;
            }

            final boolean[] lock = new boolean[1];
            // The download starts under the lock, so its notify comes after the wait below.
            synchronized (lock) {
                eventHandler.getGprs().download(filename, lock);
                // Progress is spoken at most once per DOWNLOADING_MESSAGE_PERIOD. If the previous
                // file failed, cnnerror is spoken once instead and the flag is cleared.
                if (System.currentTimeMillis() - lastDownloadTime > DOWNLOADING_MESSAGE_PERIOD) {
                    eventHandler.add(new Event(Event.AUDIO, firstDownloadFirstFailure[1] ? "cnnerror" : getPercentMessage(current, total)));
                    firstDownloadFirstFailure[1] = false;
                    lastDownloadTime = System.currentTimeMillis();
                }
                // A timeout leaves lock[0] false, so the file counts as failed.
                lock.wait(WAIT_GPRS_DOWNLOAD);
            }
            // The failure is remembered for the message spoken before the next file.
            firstDownloadFirstFailure[1] = firstDownloadFirstFailure[1] || !lock[0];
            return lock[0];
        } catch (Throwable t) {
            Logger.error(t);
            return false;
        }
    }

    private String getPercentMessage(final int current, final int total) {
        // Integer tenths: current 3 of 10 gives 3, so "30p". Any result outside 1..9 falls back to
        // "cnnrun", so current 0 (or 1 of 20) gives "cnnrun".
        final int percent = current * 10 / total;

        final String msg;

        if (percent >= 1 && percent < 10) {
            msg = percent + "0p";
        } else {
            msg = "cnnrun";
        }

        return msg;
    }

    final void checkAllFiles(String[] toDownload, RemoteDevice rd, final boolean[] success) {

        // lock[0] carries the result set by bluetoothCatcher.download.
        final boolean[] lock = new boolean[1];
        try {
            final int[] allFiles = new int[toDownload.length];
            // Started under the lock, so the download's notify comes after the wait.
            synchronized (lock) {
                bluetoothCatcher.download(eventHandler, toDownload, allFiles, rd, lock);
                lock.wait(WAIT_BLUETOOTH_DOWNLOAD);
            }

        } catch (Throwable t) {
            Logger.info("Exception in checkAllFiles");
            Logger.error(t);
        } finally {
            // The result is published and notified even after an exception. If the worker's own
            // wait has already timed out, it has already read success[0].
            synchronized (success) {
                success[0] = lock[0];
                Logger.info("Notifying in checkAllFiles");
                success.notify();
            }
        }

    }

    /**
     * The first pass marks and counts the missing files; the second copies them in order. For
     * example, [a,b,c] with only b missing gives [b]. A file whose check throws IOException stays
     * unmarked and is not downloaded.
     */
    final String[] getDownloadList(final String[] fileNames) {
        Logger.info("Base list: " + fileNames.length + " file(s)");

        final boolean[] toRetrieve = new boolean[fileNames.length];
        int toRetrieveCount = 0;

        for (int i = 0; i < fileNames.length; i++) {
            try {
                if (toRetrieve[i] = !ResourceReader.isAvailable(fileNames[i])) {
                    toRetrieveCount++;
                }
            } catch (IOException e) {
                Logger.error(e);
            }
        }

        Logger.info("To retrieve: " + toRetrieveCount);

        final String[] downloadList = new String[toRetrieveCount];
        int idx = 0;
        for (int i = 0; i < fileNames.length; i++) {
            if (toRetrieve[i]) {
                downloadList[idx++] = fileNames[i];
            }
        }

        Logger.info("To download: " + toRetrieveCount + " file(s)");

        return downloadList;
    }

    /**
     * Modes are compared by reference (==), so senders must pass these exact objects; another new
     * Integer(1) would match no mode.
     */
    public static final Integer DOWNLOAD_BT = new Integer(1);

    /**
     * With this mode and files missing, neither worker branch runs, and the job ends with cnnerror
     * and a saved false.
     */
    public static final Integer CHECK_ONLY = new Integer(2);

    public static final Integer DOWNLOAD_GPRS = new Integer(3);

    Integer downloadMode = DOWNLOAD_BT;

    /**
     * Null or empty arrays are ignored; otherwise the display is always updated first.
     */
    private void updateProgress(int[] allFiles) {
        if (allFiles == null || allFiles.length < 1) {
            return;
        }
        eventHandler.add(new Event(Event.DISPLAY, allFiles));

        // A first cell of 3 is read as the start of a GPRS transfer.
        if (allFiles[0] == 3) {
            // only for gprs - at the beginning one of fields is set to 3
            eventHandler.add(new Event(Event.AUDIO, "cnnrun"));
        } else {
            final int total = allFiles.length;
            int available = 0;
            int processed = 0;
            // available counts cells equal to 2 and processed counts non-zero cells, which assumes
            // cells are filled from the front. For [2,2,1,0,0], processed is 3 and cell 2 is 1, so
            // cnnerror is spoken; for [2,2,0,0], getPercentMessage(1,4) gives "20p".
            for (int i = 0; i < allFiles.length; i++) {
                available += allFiles[i] == 2 ? 1 : 0;
                processed += allFiles[i] != 0 ? 1 : 0;
            }

            Logger.info("Avail/Total:" + available + "/" + allFiles.length);
            if (available == total) {
                Logger.info("Downloaded all files");
            } else {
                if (System.currentTimeMillis() - lastDownloadTime > DOWNLOADING_MESSAGE_PERIOD) {
                    String msg;
                    // processed is 0 while every cell is still 0; that report speaks cnnrun.
                    if (processed > 0 && allFiles[processed - 1] == 1) {
                        msg = "cnnerror";
                    } else {
                        msg = getPercentMessage(processed - 1, total);
                    }

                    Logger.info(msg);
                    eventHandler.add(new Event(Event.AUDIO, msg));
                    lastDownloadTime = System.currentTimeMillis();
                }
            }

            // The display is cleared once every cell is non-zero.
            if (processed == total) {
                eventHandler.add(new Event(Event.DISPLAY, DisplayHandler.CLEAR));
            }
        }
    }

    /**
     * RemoteDevice's String constructor is protected, so this subclass builds a device from an
     * address string.
     */
    private static class RD extends RemoteDevice {
        private final DownloadHandler downloadHandler;

        RD(final DownloadHandler downloadHandler, final String address) {
            super(address);
            this.downloadHandler = downloadHandler;
        }
    }
}
