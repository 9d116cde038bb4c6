package pl.obrodex.ariadna.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import pl.obrodex.ariadna.util.Logger;

public class StorageManagement {

    /** maximum record size */
    public static final int RECORD_SIZE = 16 * 1024;

    /**
     * Store names are fileName + suffix + index, e.g. "map" + "_$_" + 2 gives "map_$_2".
     */
    public static String MRSFOF_SUFFIX = "_$_";
    public static int MRSFOF_FIRST_IDX = 1;

    public static String[] getListWithSizes() {
        String[] list = RecordStore.listRecordStores();
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.length; i++) {
            String name = list[i];
            try {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                // Each entry becomes "name size"; a store that cannot be opened keeps its bare
                // name.
                list[i] = list[i] + " " + rs.getSize();
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                Logger.error(e);
            }
        }
        return list;
    }

    public static String[] getList() {
        return RecordStore.listRecordStores();
    }

    public static void deleteAll() {
        try {
            String[] list = RecordStore.listRecordStores();
            if (list == null) {
                return;
            }
            for (int i = 0; i < list.length; i++) {
                // Deletes every store of this MIDlet suite, not only those with the suffix; the
                // first failure stops the loop and leaves the rest.
                RecordStore.deleteRecordStore(list[i]);
            }
        } catch (RecordStoreNotFoundException e) {
            Logger.error(e);
        } catch (RecordStoreException e) {
            Logger.error(e);
        }
    }

    private static int DEFAULT_BUFFER_SIZE = 512;
    private final static int COPY_TO_THE_END = -1;

    /**
     * Copy from <code>input</code> to <code>output</code> until end of input
     * stream.
     *
     * @param input
     * @param output
     * @return number of bytes copied
     * @throws IOException
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        return copy(input, output, DEFAULT_BUFFER_SIZE, null, COPY_TO_THE_END, null);
    }

    /**
     * Copy from <code>input</code> to <code>output</code> until end of input
     * stream.
     *
     * @param input
     * @param output
     * @param bufferSize
     *            size of the temporary buffer used while reading
     * @return number of bytes copied
     * @throws IOException
     */
    public static int copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
        return copy(input, output, bufferSize, null, COPY_TO_THE_END, null);
    }

    /**
     * Copy from <code>input</code> to <code>output</code> until end of input
     * stream.
     *
     * @param input
     * @param output
     * @param logger
     *            reference to log output
     * @return number of bytes copied
     * @throws IOException
     */
    public static int copy(InputStream input, OutputStream output, Logger logger) throws IOException {
        // The logger argument is not passed on.
        return copy(input, output, DEFAULT_BUFFER_SIZE, null, COPY_TO_THE_END, null);
    }

    /**
     * Copy from <code>input</code> to <code>output</code> until end of input
     * stream or until <code>sizeToRead<code> is
     * reached. Reading will stop when first condition is met.
     *
     * @param input
     * @param output
     * @param bufferSize
     *            size of the temporary buffer used while reading
     * @param logger
     *            reference to log output
     * @param sizeToRead
     *            maximum number of bytes to read
     * @return number of bytes copied
     * @throws IOException
     * @see copy(InputStream, OutputStream, int, Logger, int, int) variant of
     *      this method made to control that reads from <code>input</code> won't
     *      exceed certain time duration
     */
    public static int copy(InputStream input, OutputStream output, int bufferSize, Logger logger, int sizeToRead)
            throws IOException {
        return copy(input, output, bufferSize, logger, sizeToRead, null);
    }

    /**
     * copy internal implementation that is called from two different API
     * methods
     *
     * @param input
     *            input from which receive data which will be copied to output
     * @param output
     *            output where data will be written
     * @param bufferSize
     *            buffer size
     * @param logger
     *            logger to which to write information, ignored!
     * @param sizeToRead
     *            number of bytes to read from input. It copy can be run so that
     *            it will end only when end of input stream is reached (use
     *            COPY_TO_THE_END constant then) or it will end when specified
     *            amount of data is copied (provide specific number of bytes to
     *            read)
     * @param ping
     *            special event, if not <code>null<code> value will be set to
     *                 <code>true</code>
     *            when copying ends for any reason.
     * @return number of bytes successfully read from <code>input</code> and
     *         written to <code>output</code>
     * @throws IOException
     * @see #copy(InputStream, OutputStream, int, Logger, int)
     */
    public static int copy(InputStream input, OutputStream output, int bufferSize, Logger logger, int sizeToRead, boolean[] ping)
            throws IOException {
        byte[] buffer = new byte[bufferSize];
        int count = 0;
        int n = 0;
        try {
            if (sizeToRead == COPY_TO_THE_END) {
                // Ends only at -1 from input; a read returning 0 loops again.
                while (-1 != (n = input.read(buffer, 0, bufferSize))) {
                    output.write(buffer, 0, n);
                    count += n;
                    // Each chunk wakes the watchdog waiting on ping, which resets its inactivity
                    // timer.
                    if (ping != null) {
                        synchronized (ping) {
                            ping.notify();
                        }
                    }
                }
            } else {
                Logger.info("Size to read: " + sizeToRead);
                while (sizeToRead > 0
                        && -1 != (n = input.read(buffer, 0, Math.min(sizeToRead, buffer.length)))) {
                    output.write(buffer, 0, n);
                    count += n;
                    sizeToRead -= n;
                    if (ping != null) {
                        synchronized (ping) {
                            ping.notify();
                        }
                    }
                }
            }
            return count;
        } finally {
            buffer = null;
            // On the bounded path sizeToRead now holds the bytes still missing, which is non-zero
            // when input ended early.
            if (sizeToRead != COPY_TO_THE_END) {
                Logger.info("Read so far: " + count + " left: " + sizeToRead);
            } else {
                Logger.info("Bytes written: " + count);
            }
            if (ping != null) {
                // Set in finally so the watchdog loop stops on success and on exceptions alike; the
                // notify ends its current wait.
                synchronized (ping) {
                    ping[0] = true;
                    ping.notify();
                }
            }
        }
    }

    /**
     * Copy from <code>input</code> to <code>output</code>. Copying will stop
     * either until reaching the end of input stream or when <code>sizeToRead<code>
     * bytes
     * gets copied or until time from last read exceedes <code>maxDelayBeforeClosing</code>.
     *
     * @param input
     *            input to copy from; will not be closed by this method
     * @param output
     *            output to copy to; will not be closed by this method
     * @param bufferSize
     *            size of the temporary buffer used while reading
     * @param logger
     *            reference to log output
     * @param sizeToRead
     *            maximum number of bytes to read
     * @param maxDelayBeforeClosing
     *            longest time between any two consecutive readouts
     * @return count number of bytes copied
     * @throws IOExcetion
     *             if an IOException occurs
     */
    public static int copy(final InputStream input, final OutputStream output, final int bufferSize, final Logger logger, final int sizeToRead,
            final int maxDelayBeforeClosing) throws IOException {

        // I use this to notify that process is over
        final boolean[] pingEventAndFinish = new boolean[1];
        // this event becomes true in case of error and is notified
        // when copying ends
        final boolean[] resultEventHoldsErrorOccured = new boolean[1];
        // exception received while copying
        final IOException[] exceptionDuringCopy = new IOException[1];
        // holds number of bytes read in successful copy
        final int[] result = new int[1];
        final boolean[] copyingStarted = new boolean[1];
        final boolean[] copyingEnded = new boolean[1];

        // this thread checks time distance between two consequtive readouts
        // of bytes. It will report an error and exit when this time is too big
        new Thread() {

            public void run() {
                boolean error = false;
                // The watchdog polls in tenths of the limit; e.g. 5000 ms gives 500 ms naps.
                int slightDelay = maxDelayBeforeClosing / 10;
                Logger.info("Delay watchdog started");
                // Every pass waits up to maxDelayBeforeClosing for a notify; a timeout counts as a
                // stall only if measured time exceeds the limit.
                while (!error && !pingEventAndFinish[0]) {
                    synchronized (pingEventAndFinish) {
                        try {
                            Thread.sleep(slightDelay);
                        } catch (InterruptedException e1) {
                            Logger.error(e1);
                        }
                        // Until the copy thread sets copyingStarted, only the short sleep runs, so
                        // startup time is not counted.
                        if (!copyingStarted[0]) {
                            continue;
                        }
                        long time = System.currentTimeMillis();
                        try {
                            pingEventAndFinish.wait(maxDelayBeforeClosing);
                        } catch (InterruptedException e) {
                            Logger.error(e);
                        }
                        long diff = System.currentTimeMillis() - time;
                        if (diff > maxDelayBeforeClosing) {
                            Logger.info("Time exceeded: " + diff + " > " + maxDelayBeforeClosing);
                            error = true;
                        }
                    }
                }

                Logger.info("Notifying that copying has ended");
                // The watchdog always notifies the caller on exit, either after a finished copy or
                // a timeout; after a finished copy the caller goes on waiting for the copy thread.
                synchronized (resultEventHoldsErrorOccured) {
                    if (error) {
                        resultEventHoldsErrorOccured[0] = true;
                    }
                    resultEventHoldsErrorOccured.notify();
                }
            }

        }.start();

        // this thread does actquall copying
        new Thread(){

            public void run() {
                try {
                    // Set before copy starts so the watchdog starts timing only once reading can
                    // begin.
                    copyingStarted[0] = true;
                    result[0] = copy(input, output, bufferSize, logger, sizeToRead, pingEventAndFinish);
                } catch (IOException e) {
                    Logger.info("Exception occured during copying!");
                    Logger.error(e);
                    // The exception is stored for the caller, which waits until this thread ends.
                    exceptionDuringCopy[0] = e;
                    // mark that error occured
                    synchronized (resultEventHoldsErrorOccured) {
                        resultEventHoldsErrorOccured[0] = true;
                    }
                } finally {
                    synchronized (resultEventHoldsErrorOccured) {
                        copyingEnded[0] = true;
                        resultEventHoldsErrorOccured.notify();
                    }
                }
            }

        }.start();

        Logger.info("Waiting for copy result");
        // wait for one of two conditions to be filled:
        // 1) process copy ended, with its result or exception stored
        // 2) error occured
        // in both cases this thread will be notified and copy process will be ended.
        // As this is final part of this method only thread waiting for this event
        // is main thread. Two others ends and then notifies main thread.
        synchronized (resultEventHoldsErrorOccured) {
            try {
                // The conditions are checked before each wait, so a notify that came earlier is
                // not missed.
                while (!copyingEnded[0] && !resultEventHoldsErrorOccured[0]) {
                    resultEventHoldsErrorOccured.wait();
                }
            } catch (InterruptedException e) {
                Logger.error(e);
            }
            // A copy exception takes precedence over the timeout message.
            if (exceptionDuringCopy[0] != null) {
                throw exceptionDuringCopy[0];
            }
            if (resultEventHoldsErrorOccured[0]) {
                throw new IOException("Time distance between readouts exceeded "
                        + maxDelayBeforeClosing + " ms");
            }
        }
        return result[0];
    }

    /**
     * Discard input stream until EOF
     *
     * @param input
     * @return number of discarded bytes
     * @throws IOException
     */
    public static int discard(InputStream input) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int n;
        int count = 0;
        while (true) {
            n = input.read(buffer);
            if (n == -1) {
                break;
            }
            count += n;
        }
        return count;
    }

    /**
     * Get size written in input stream as 3 bytes integer
     *
     * @param input
     *            input stream to read size header from
     * @return size as int
     * @throws IOException
     */
    public static int getSize(InputStream input) throws IOException {
        int bh, bm, bl;
        // Big-endian 24-bit value; bytes 0x01 0x02 0x03 give 66051. Each byte is masked before the
        // -1 check, so EOF is detected only after assembling.
        int length = ((0xFF & (bh = input.read())) << 16)
                | ((0xFF & (bm = input.read())) << 8)
                | (0xFF & (bl = input.read()));
        if (bh == -1 || bm == -1 || bl == -1) {
            throw new IOException("Cannot determine file size!");
        }
        return length;
    }

    /**
     * Save size as 3 bytes integer to
     *
     * @param size
     *            size to save
     * @param output
     *            output to save size in
     * @throws IOException
     */
    public static void saveSize(int size, OutputStream output) throws IOException {
        // Only the low 24 bits are kept, so sizes of 16 MiB and above wrap; e.g. 16777217 is saved
        // as 1.
        output.write((size >> 16) & 0xFF);
        output.write((size >> 8) & 0xFF);
        output.write(size & 0xFF);
    }

    /**
     * Get name for record store number <code>currentStore</code> of
     * <code>fileName</code> MRSFOF.
     *
     * @param fileName
     * @param currentStore
     * @return record store name
     */
    public static String getRSName(String fileName, int currentStore) {
        return fileName + MRSFOF_SUFFIX + currentStore;
    }

    public static void delete(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        int i = 0;
        boolean stop = false;
        while (!stop) {
            try {
                // Deletes stores 1, 2, 3... until one is missing; a gap in numbering leaves later
                // stores behind.
                RecordStore.deleteRecordStore(getRSName(fileName, ++i));
            } catch (RecordStoreNotFoundException e) {
                stop = true;
            } catch (RecordStoreException e) {
                Logger.error(e);
                stop = true;
            }
        }
    }

    public static boolean exists(String storageName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storageName + MRSFOF_SUFFIX
                    + MRSFOF_FIRST_IDX, false);

            // True only when store 1 opens and reports a positive size.
            return rs != null && rs.getSize() > 0;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                Logger.error(e);
            }

            rs = null;
        }
    }

}
