/*
 * Downloads a set of files over Bluetooth from a device that offers a fixed service UUID, working
 * on background threads. download starts connect, which first makes sure it has service URLs. If
 * its cache is empty, stale or from another device, connect clears the cache, runs findURLs on
 * another thread and waits on urlKnownEvent until that search has filled the shared urls vector
 * and sent a notify. connect then opens one URL, sends the requested names and stores each file
 * that comes back, posting a DOWNLOAD event with the statuses array whenever a file changes state.
 * The caller learns the outcome through finishedEvent: element 0 holds the success flag, and the
 * array itself is notified when connect ends.
 */
package pl.obrodex.ariadna.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.resources.ResourceReader;
import pl.obrodex.ariadna.storage.StorageFullIOException;
import pl.obrodex.ariadna.storage.StorageManagement;
import pl.obrodex.ariadna.storage.StorageOutputStream;
import pl.obrodex.ariadna.util.Logger;
import pl.obrodex.ariadna.util.TextUtils;

public class BluetoothCatcher {
    /**
     * Returns at once, because the work runs in a new thread. Completion is signalled only through
     * finishedEvent, and statuses receives one entry per file index, written by progressUpdate.
     */
    public void download(final EventHandler eventHandler, final String [] fileNames, final int [] statuses,
                         final RemoteDevice rd, final boolean [] finishedEvent) {
        new Thread() {
            public void run() {
                BluetoothCatcher.this.connect(eventHandler, fileNames, statuses, rd, finishedEvent);
            }
        }.start();
    }

    /**
     * Service class UUID that findURLs searches for on each device.
     */
    private static final UUID SERVICE_UUID = new UUID("51749D149ABA44e48F021A779373504E", false);
    /**
     * Buffer size handed to StorageManagement.copy for each file.
     */
    private static final int SEND_BUFFER_SIZE = 4096;

    /**
     * Connection URLs found by the last search. findURLs' listener callbacks add to it and connect
     * reads it, so connect clears it before every new search.
     */
    private final Vector urls = new Vector();
    /**
     * Monitor on which connect waits. findURLs notifies it once the URL search ends or fails to
     * start.
     */
    final Object urlKnownEvent = new Object();

    /**
     * Time of the last search that found URLs. A search that finds none leaves it unchanged, but
     * urls is then empty, so the next call searches again anyway.
     */
    private long lastURLRetrieval;
    /**
     * The device searched for the cached URLs, or null after a general inquiry.
     */
    private RemoteDevice urlsDevice;
    /**
     * Cached service URLs are reused for at most two minutes (120000 ms) before a new search, and
     * only for the device they were found on.
     */
    private static final int URL_RETRIEVAL_TIME_DIST = 120000;

    /**
     * Runs the whole exchange on the calling thread. A search is skipped only when URLs are
     * cached, under two minutes old, and rd is null or is the device they came from. For example,
     * a second call 90000 ms after the first with the same rd reuses them. Every path, including
     * an early return, ends in the finally block that records success and notifies finishedEvent.
     */
    final void connect(EventHandler eventHandler, String [] fileNames, int [] statuses,
                       final RemoteDevice rd, boolean [] finishedEvent) {
        StreamConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        OutputStream fOs = null;
        // Becomes true only if the file loop runs to its end; the finally block reads it to decide
        // on cleanup.
        boolean success = false;
        try {
            long time = System.currentTimeMillis();
            if (urls.size() == 0 || (time-lastURLRetrieval) > URL_RETRIEVAL_TIME_DIST
                    || (rd != null && !rd.equals(urlsDevice))) {
                // Cleared before the search starts, so findURLs appends into an empty list and a
                // search that finds nothing leaves it empty.
                urls.removeAllElements();
                synchronized(urlKnownEvent) {
                    new Thread() {
                        public void run() {
                            BluetoothCatcher.this.findURLs(rd);
                        }
                    }.start();
                    Logger.info("Waiting for urls");
                    // Woken by findURLs once its search finishes or fails. The lock is taken
                    // before the thread starts, so its notify cannot come before this wait.
                    urlKnownEvent.wait();
                }
                // An empty list ends the call as a failure, whether no device offered the service
                // or the search could not start.
                if (urls.size() == 0) {
                    Logger.info("No urls found!");
                    return;
                }
                // Taken after the search, so the two-minute window counts from when the search
                // ended.
                lastURLRetrieval = System.currentTimeMillis();
                urlsDevice = rd;
            }
            Logger.info("Urls count: " + urls.size());
            int urlIdx = 0;
            // With several URLs one is picked by the clock: for 3 URLs at time 1234567 ms the
            // index is 1234567 % 3 = 1. A single URL gives index 0.
            if (urls.size() > 1) {
                urlIdx = (int)(System.currentTimeMillis()%urls.size());
            }
            Logger.info("Taking url no: " + urlIdx);
            String connectionURL = (String) urls.elementAt(urlIdx);
            Logger.info(connectionURL);
            Logger.info("Connector.open");
            long time1 = System.currentTimeMillis();
            connection = (StreamConnection) Connector.open(connectionURL);
            Logger.info("Sending request for " + fileNames.length + " file(s)");
            os = connection.openOutputStream();
            // Request format: one byte with the file count, then for each file one length byte
            // followed by the name bytes in the default encoding. Each name is prefixed by the
            // language code from TextUtils. For example, a request for two files starts with the
            // byte 2.
            os.write((byte)fileNames.length);
            String locale = TextUtils.getLanguageVersion(eventHandler);
            for (int i=0; i<fileNames.length; i++) {
                String fileNameWithLocale = locale+fileNames[i];
                Logger.info("Sending: " + fileNameWithLocale.length());
                os.write((byte) fileNameWithLocale.length());
                Logger.info("Sending: " + fileNameWithLocale);
                os.write(fileNameWithLocale.getBytes());
            }
            os.flush();
            is = connection.openInputStream();
            Logger.info((System.currentTimeMillis()-time1)+" ms connecting time");
            Logger.info("Loading...");
            time1 = System.currentTimeMillis();
            for (int i=0; i<fileNames.length; i++) {
                try {
                    // Status 3 marks file i as in progress before any of its bytes are read.
                    progressUpdate(eventHandler, i, statuses, 3);
                    Logger.info("File no: "+i);
                    // The name is recorded first so that the outer finally can delete this file if
                    // the download dies partway. It is cleared again only after the file has been
                    // stored.
                    ResourceReader.setLastDownloadedFileName(fileNames[i]);
                    Logger.info("Last downloaded file set");
                    int fileSize = StorageManagement.getSize(is);
                    Logger.info("Size to load: "+fileSize);
                    // A size of zero or less skips this file with status 1, and the next size is
                    // read straight after it.
                    if (fileSize <= 0) {
                        progressUpdate(eventHandler, i, statuses, 1);
                        Logger.info("Invalid file size: "+fileSize);
                        continue;
                    }
                    // The storage stream is sized in advance, and copy reads fileSize bytes into
                    // it. It is closed and set to null right after, so the finally below does not
                    // close it twice.
                    fOs = new StorageOutputStream(fileNames[i], fileSize);
                    int taken = StorageManagement.copy(is, fOs, SEND_BUFFER_SIZE, null, fileSize);
                    Logger.info(taken + " byte(s) received");
                    Logger.info((System.currentTimeMillis()-time1)+" ms download time");
                    fOs.close();
                    fOs = null;
                    // Status 2 marks the file as stored.
                    progressUpdate(eventHandler, i, statuses, 2);
                    ResourceReader.setLastDownloadedFileName(null);
                } catch (StorageFullIOException e) {
                    eventHandler.add(new Event(Event.AUDIO, "diskfull"));
                    Logger.error(e);
                    Logger.info("Deleting incomplete files");
                    StorageManagement.delete(fileNames[i]);
                    progressUpdate(eventHandler, i, statuses, 1);
                    return;
                } catch (IOException e) {
                    Logger.error(e);
                    Logger.info("Deleting incomplete files");
                    StorageManagement.delete(fileNames[i]);
                    progressUpdate(eventHandler, i, statuses, 1);
                    return;
                }
                finally {
                    // Closes the storage stream when an exception left it open.
                    if (fOs != null) {
                        try {
                            fOs.close();
                        } catch (IOException e) {
                            Logger.error(e);
                        }
                        fOs = null;
                    }
                }
            }
            // Reached only when the loop finished without an early return; a file the server did
            // not have (status 1) means not all files arrived.
            success = true;
            // The whole statuses array is scanned, so a 1 left by a skipped file fails the
            // download even when later files were stored.
            for (int i=0; i<statuses.length; i++) success &= statuses[i] != 1;
            Thread.sleep(300);
            Logger.info("Completed");
        } catch (Throwable e) {
            Logger.error(e);
        } finally {
            Logger.info("Closing all");
            // Everything is closed before finishedEvent is notified, so the caller resumes only
            // after the connection has been released.
            closeAll(os, is, fOs, connection);
            Logger.info("Success: "+success);
            finishedEvent[0] = success;
            if (!success) {
                Logger.info("Deleting incomplete files");
                // Deletes the file that ResourceReader still names. Each started file sets that
                // name and each stored file clears it.
                StorageManagement.delete(ResourceReader.getLastDownloadedFileName());
            }
            Logger.info("Notifying");
            // The caller waits on the array itself. success is written before the notify, so the
            // caller reads the final value when it wakes.
            synchronized(finishedEvent) {
                finishedEvent.notify();
            }
            Runtime rtime = Runtime.getRuntime();
            Logger.info("Mem: "+rtime.freeMemory()+"/"+rtime.totalMemory());
            System.gc();
            Logger.info("Mem: "+rtime.freeMemory()+"/"+rtime.totalMemory());
        }
    }

    /**
     * Closes each stream and the connection in its own try, so one failing close does not skip the
     * rest; failures are only logged.
     */
    private void closeAll(OutputStream sOs, InputStream sIs, OutputStream fOs,
                          StreamConnection connection) {
        try {
            if (sOs != null) {
                sOs.close();
            }
        } catch (Throwable e) {
            Logger.info(e);
        }
        try {
            if (sIs != null) {
                sIs.close();
            }
        } catch (Throwable e) {
            Logger.info(e);
        }
        try {
            if (fOs != null) {
                fOs.close();
            }
        } catch (Throwable e) {
            Logger.info(e);
        }
        try {
            if (connection != null) {
                Logger.info("connection.close");
                connection.close();
            }
        } catch (Throwable e) {
            Logger.info(e);
        }
    }


    /**
     * With a null device, runs a general inquiry and searches every device found once the inquiry
     * completes. With a device given, skips the inquiry and calls inquiryCompleted directly on
     * this thread. In both cases the devices are searched one after another, each search awaited
     * before the next begins, and connect is notified once all are done.
     */
    final void findURLs(final RemoteDevice remoteDevice) {
        try {
            Logger.info("getLocalDevice");
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            Logger.info("getDiscoveryAgent");
            final DiscoveryAgent agent = localDevice.getDiscoveryAgent();
            // Devices to search, filled by deviceDiscovered during an inquiry or holding the
            // single given device.
            final Vector devices = new Vector();

            final DiscoveryListener discoveryListener = new DiscoveryListener()
            {
                // Maps each service-search transaction ID to its device, so the completion
                // callback can log which device finished.
                Hashtable transactionDevices = new Hashtable();

                public void deviceDiscovered(RemoteDevice rd, DeviceClass cod) {
                    try {
                        Logger.info("Discovered: "+rd.getBluetoothAddress()+" "+rd.getFriendlyName(false));
                    } catch (Throwable e) {
                        Logger.info(e);
                    }
                    devices.addElement(rd);
                }

                public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
                }

                public void serviceSearchCompleted(int transID, int respCode) {
                }

                // Runs on the stack's callback thread after an inquiry, or on the findURLs thread
                // when a device was given.
                public void inquiryCompleted(int discType) {
                    Logger.info("inquiryCompleted");
                    for (int i=0; i<devices.size(); i++) {
                        RemoteDevice rd = (RemoteDevice) devices.elementAt(i);
                        synchronized (serviceSearchCompletedEvent) {
                            try {
                                Logger.info("searching in "+rd.getBluetoothAddress()+" "+rd.getFriendlyName(false));

                                // Attribute 0x0001 is the service class ID list, and only records
                                // that carry SERVICE_UUID match.
                                int trnId = agent.searchServices(new int[]{0x0001}, new UUID[]{SERVICE_UUID},
                                        rd, new DiscoveryListener() {
                                            public void deviceDiscovered(RemoteDevice rd, DeviceClass dc) {
                                            }

                                            public void inquiryCompleted(int discType) {
                                            }

                                            public void serviceSearchCompleted(int transID, int respCode) {
                                                Logger.info("service search completed");
                                                // The lookup fails if the callback comes before the
                                                // put below. The notify still comes after the wait,
                                                // as the searching thread holds the lock until then.
                                                RemoteDevice rd = ((RemoteDevice) transactionDevices.remove(
                                                        new Integer(transID)));
                                                if (rd != null) {
                                                    Logger.info("for device: "+rd.getBluetoothAddress());
                                                }
                                                synchronized (serviceSearchCompletedEvent) {
                                                    serviceSearchCompletedEvent.notifyAll();
                                                }
                                            }

                                            public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
                                                Logger.info("servicesDiscovered: "+(servRecord==null ? -1 : servRecord.length));
                                                // Asks each record for a URL without authentication
                                                // or encryption. If the record gives none, one is
                                                // built from its protocol list, and a record that
                                                // yields no URL is skipped.
                                                for (int i=0; i<servRecord.length; i++) {
                                                    String url = servRecord[i].getConnectionURL(
                                                            ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                                                    if (url == null) {
                                                        Logger.info("No URL given, constructing...");
                                                        url = constructURL(servRecord[i]);
                                                    }
                                                    if (url != null) {
                                                        Logger.info("Adding url: "+url);
                                                        urls.addElement(url);
                                                    }
                                                }
                                            }
                                        });
                                transactionDevices.put(new Integer(trnId), rd);
                                Logger.info("waiting for services");
                                // Blocks until serviceSearchCompleted runs for this search, so
                                // searches never overlap. A device whose search throws is logged
                                // and skipped.
                                serviceSearchCompletedEvent.wait();
                            } catch (Throwable e) {
                                Logger.info(e);
                            }
                        }
                    }
                    // Wakes connect after every device has been searched, whether or not any URL
                    // was added.
                    synchronized (urlKnownEvent) {
                        Logger.info("Urls known notifying");
                        urlKnownEvent.notifyAll();
                    }
                    if (devices.size() > 0) {
                        try {
                            // Done after connect is woken, and only when at least one device was
                            // searched; a failure here is only logged.
                            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                        } catch (Throwable e) {
                            Logger.info(e);
                        }
                    }
                }

                // Shared by the outer loop and each inner completion callback; each searched
                // device gets one wait and one matching notify on it.
                final Object serviceSearchCompletedEvent = new Object();
            };
            if (remoteDevice == null) {
                agent.startInquiry(DiscoveryAgent.GIAC, discoveryListener);
            } else {
                devices.addElement(remoteDevice);
                discoveryListener.inquiryCompleted(0);
            }
        } catch (Throwable e) {
            Logger.info(e);
            // No search runs, so connect is woken here and finds the list empty.
            synchronized (urlKnownEvent) {
                urlKnownEvent.notifyAll();
            }
        }
    }


    /**
     * Writes the status for file i and posts the whole array, so each DOWNLOAD event carries the
     * current status of every file.
     */
    private void progressUpdate(EventHandler eventHandler, int i, int [] statuses, int status) {
        statuses[i] = status;
        eventHandler.add(new Event(Event.DOWNLOAD, statuses));
    }

    private String constructURL(ServiceRecord service) {
        String res = null;
        try {
            DataElement  descriptorList  = service.getAttributeValue( 0x0004 );
            Enumeration   elements       = (Enumeration) descriptorList.getValue();
            elements.nextElement();
            DataElement   RFCOMMdescriptor = (DataElement) elements.nextElement();
            elements       = (Enumeration) RFCOMMdescriptor.getValue();
            elements.nextElement();
            DataElement   RFCOMMchannelNum = (DataElement) elements.nextElement();
            long channelNum;
            if (DataElement.U_INT_8 == RFCOMMchannelNum.getDataType() ||
                    DataElement.U_INT_16 == RFCOMMchannelNum.getDataType() ||
                    DataElement.INT_16 == RFCOMMchannelNum.getDataType()) {

                byte[] allBytes = (byte[]) RFCOMMchannelNum.getValue();
                // These types are big-endian byte arrays; the channel is the last byte.
                channelNum = allBytes[allBytes.length - 1];
            } else {
                channelNum = RFCOMMchannelNum.getLong();
            }
            //serial port can be btspp or btl2cap
            StringBuffer nameBuffer = new StringBuffer(69);
            nameBuffer.append("btspp");
            nameBuffer.append("://");
            nameBuffer.append(service.getHostDevice().getBluetoothAddress());
            nameBuffer.append(":");
            nameBuffer.append(channelNum);
            nameBuffer.append(";authenticate=false");
            nameBuffer.append(";encrypt=false");
            nameBuffer.append(";master=false");
            res = nameBuffer.toString();
        } catch (Throwable e) {
            Logger.error(e);
        }
        return res;
    }
}
