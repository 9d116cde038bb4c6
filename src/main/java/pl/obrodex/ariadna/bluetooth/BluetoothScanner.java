/*
 * Scans for nearby Bluetooth devices repeatedly on one background thread. start creates that
 * thread once. Every BT_DISCOVERY_INTERVAL ms the thread starts a general inquiry with this object
 * as listener, unless the previous inquiry is still running or the scanner is idle. Each new
 * device found in an inquiry is posted as a BT_DISCOVERY event, and the end of the inquiry as a
 * BT_GPS_COMPLETE event carrying the devices found. stop sets the idle flag, which the thread
 * acknowledges on its next tick through idleConfirmEvent.
 */
package pl.obrodex.ariadna.bluetooth;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.event.handlers.DisplayHandler;
import pl.obrodex.ariadna.util.Detector;
import pl.obrodex.ariadna.util.Logger;

public class BluetoothScanner implements DiscoveryListener {
    /**
     * List of found devices (devices already known are not reported again).
     */
    private final Vector devices = new Vector();
    private final EventHandler eventHandler;

    public BluetoothScanner(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Cleared while an inquiry runs and set again in inquiryCompleted, or when none could start, so
     * inquiries never overlap.
     */
    boolean canStartAnotherScan = true;

    /**
     * Pause in milliseconds between rounds. It is read at each round, so a change takes effect at
     * the next sleep.
     */
    public static int BT_DISCOVERY_INTERVAL = 10000;
    /**
     * Set by stop and cleared by start. While it is set, the thread keeps sleeping and confirming
     * instead of scanning.
     */
    boolean idle = false;

    /**
     * With blockTillConfirmed, waits for the thread's next tick, which can take up to one
     * interval. A notify sent before this wait starts is not lost for good, because the thread
     * notifies again on every tick while idle.
     */
    public void stop(boolean blockTillConfirmed) {
        idle = true;
        if (blockTillConfirmed) {
            synchronized(idleConfirmEvent) {
                try {
                    Logger.info("Waiting for Bluetooth stop scanning");
                    idleConfirmEvent.wait();
                } catch (InterruptedException e) {
                    Logger.error(e);
                }
            }
        }
    }

    final Object idleConfirmEvent = new Object();

    private Thread workingThread;

    /**
     * Counts both failed starts and completed inquiries. An error is shown only when it is zero,
     * so the user sees a Bluetooth error at most once, in the first round.
     */
    int scanNo;
    /**
     * Starting up a BT discovery agent (main entry point).
     */
    public void start() {
        idle = false;
        // The thread is created once and never ends; calling start after stop only clears idle.
        if (workingThread == null) {
            workingThread = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(BluetoothScanner.BT_DISCOVERY_INTERVAL);
                            if (idle) {
                                synchronized(idleConfirmEvent) {
                                    Logger.info("Confirming BT search idle");
                                    idleConfirmEvent.notify();
                                }
                                continue;
                            }
                            if (canStartAnotherScan) {
                                canStartAnotherScan = false;
                                scan();
                            }
                        } catch (InterruptedException e) {
                            Logger.error(e);
                        }
                    }
                }
            };
            workingThread.start();
        }
    }

    /**
     * Clears the previous round's devices and asks the stack for a general inquiry. Results arrive
     * through the DiscoveryListener methods below, and inquiryCompleted sets the flag again.
     */
    final void scan() {
        Logger.info("Bluetooth scanning");
        boolean error = false;
        try {
            synchronized (devices) {
                devices.removeAllElements();
            }
            Detector detector = Detector.getInstance();
            if (detector != null)
                detector.clearList(); // remove old bluetooth devices
            LocalDevice local = LocalDevice.getLocalDevice();
            if (local == null) {
                error = true;
                Logger.info("No local device found!");
                return;
            }
            DiscoveryAgent agent = local.getDiscoveryAgent();
            if (agent == null) {
                error = true;
                Logger.info("No discovery agent found!");
                return;
            }
            Logger.info("Starting inquiry");
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            Logger.info("Inquiry started");
            return;
        } catch (BluetoothStateException ex) {
            error = true;
            Logger.error(ex);
        } finally {
            // No inquiry runs, so no inquiryCompleted sets the flag again; the next round retries.
            // As for a failed inquiry, only a failure on the first round is shown.
            if (error) {
                canStartAnotherScan = true;
                if (scanNo++ == 0) {
                    showError();
                }
            }
        }
    }

    /**
     * Duplicates within one inquiry are dropped. Because scan clears the list each round, a device
     * is reported again in every later round.
     */
    public void deviceDiscovered(RemoteDevice dev, DeviceClass cod) {
        if (devices.indexOf(dev) == -1) {
            synchronized (devices) {
                devices.addElement(dev);
            }
            eventHandler.add(new Event(Event.BT_DISCOVERY, dev));
        }
    }

    public void servicesDiscovered(int id, ServiceRecord[] rec) { }

    public void serviceSearchCompleted(int id, int code) {  }

    /**
     * On an error type in the very first round, shows the error and returns. The finally block
     * still frees the next scan and posts BT_GPS_COMPLETE, in that case with a null array. In any
     * other case, including later errors, the event carries a copy of the devices found, taken
     * under the lock.
     */
    public void inquiryCompleted(int type) {
        RemoteDevice [] res = null;
        try {
            if (type != DiscoveryListener.INQUIRY_COMPLETED) {
                Logger.info("Inquiry result: "+type);
            }
            // handle cases when bluetooth is not properly initialized
            if (scanNo++ == 0 && (type == DiscoveryListener.INQUIRY_ERROR ||
                    type == DiscoveryListener.SERVICE_SEARCH_ERROR)) {
                showError();
                return;
            }
            synchronized (devices) {
                res = new RemoteDevice[devices.size()];
                devices.copyInto(res);
            }
        } finally {
            canStartAnotherScan = true;
            eventHandler.add(new Event(Event.BT_GPS_COMPLETE, res)); // report end of bt discovery
        }
    }

    /**
     * Displays an error message indicating that the bluetooth is not properly initialized on this mobile.
     */

    private void showError() {
        // Posts the Bluetooth error screen and then the bterror sound.
        eventHandler.add(new Event(Event.DISPLAY, DisplayHandler.BLUETOOTH));
        eventHandler.add(new Event(Event.AUDIO, "bterror"));
    }
}
