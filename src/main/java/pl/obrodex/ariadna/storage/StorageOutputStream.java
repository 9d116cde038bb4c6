package pl.obrodex.ariadna.storage;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import pl.obrodex.ariadna.util.Logger;

public class StorageOutputStream extends OutputStream {

    /** record store we're currently writing to */
    private RecordStore rs;
    /** buffer data before commit */
    byte[] buffer;
    /** current position in buffer - 0 <= pos < buffer.lenght */
    int posInBuffer;
    /** number of current writing store */
    int currentStore;
    /** stream's filename */
    final String fileName;
    /** size given storage */
    final int fileSize;

    int totalWritten;

    public StorageOutputStream(String fileName, int fileSize) throws IOException {
        super();
        this.fileName = fileName;
        this.fileSize = fileSize;
        // Old stores with this name are removed first, so writing always starts from store 1.
        StorageManagement.delete(fileName);
        openNextStore();
        this.buffer = new byte[StorageManagement.RECORD_SIZE];
        Logger.info("Storage for: " + fileSize + " bytes");
        // The 3-byte size header goes through write(), so it lands in the buffer and counts in
        // totalWritten.
        StorageManagement.saveSize(fileSize, this);
    }

    /** {@inheritDoc} */
    public void write(byte[] b, int off, int len) throws IOException {
        int toWrite = len;
        while (toWrite > 0) {
            // Commit happens lazily when the next byte arrives, so a full buffer is written only
            // when more data follows or on close.
            if (posInBuffer == buffer.length) {
                commit();
            }
            int toCopy = Math.min(toWrite, buffer.length - posInBuffer);
            System.arraycopy(b, off, buffer, posInBuffer, toCopy);
            posInBuffer += toCopy;
            toWrite -= toCopy;
            off += toCopy;
        }
        // Counts the requested length; an exception from commit partway leaves the count not
        // updated.
        totalWritten += len;
    }

    /** {@inheritDoc} */
    public void write(int b) throws IOException {
        if (buffer == null) {
            throw new IOException("Already closed!");
        }
        if (posInBuffer == buffer.length) {
            commit();
        }
        totalWritten++;
        buffer[posInBuffer++] = (byte) b;
    }

    /** {@inheritDoc} */
    public void close() throws IOException {
        // A second close throws rather than being ignored.
        if (buffer == null) {
            throw new IOException("Already closed!");
        }
        try {
            commit();
        } finally {
            // The buffer is cleared before closing the store, so a failing commit or closeStore
            // still leaves the stream marked closed, and the store is closed even when the commit
            // fails.
            buffer = null;
            closeStore();
        }
    }

    /**
     * Commit current buffer to record store, it will be closed before switching
     * to new one.
     *
     * @throws IOException
     */
    private void commit() throws IOException {
        try {
            // An empty buffer is never added as a record, so readers never meet zero-length
            // records.
            if (posInBuffer > 0) {
                rs.addRecord(buffer, 0, posInBuffer);
                posInBuffer = 0;
            }
        } catch (RecordStoreFullException e) {
            Logger.info("Creating next record store");
            try {
                // On a full store the same buffer is retried in a fresh store; if that one is also
                // full the write fails with StorageFullIOException.
                openNextStore();
                rs.addRecord(buffer, 0, posInBuffer);
                posInBuffer = 0;
            } catch (RecordStoreFullException e1) {
                Logger.info("Record store full");
                Logger.error(e1);
                throw new StorageFullIOException(fileName);
            } catch (RecordStoreException e1) {
                // Other errors while retrying fail the write as well.
                Logger.error(e1);
                throw new IOException(e1.getMessage());
            }
        } catch (RecordStoreException e) {
            Logger.error(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Open next record store, previous will be closed.
     *
     * @throws IOException
     */
    private void openNextStore() throws IOException {
        try {
            closeStore();
            currentStore += 1;
            String rsn = StorageManagement.getRSName(fileName, currentStore);
            try {
                // Removing any leftover store with this name ensures the store is opened empty and
                // records start at ID 1 for the reader.
                RecordStore.deleteRecordStore(rsn);
            } catch (RecordStoreNotFoundException e) {
                // ok, we're deleting first
            }
            rs = RecordStore.openRecordStore(rsn, true);
        } catch (RecordStoreException e) {
            Logger.error(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Close currently open store.
     *
     * @throws IOException
     */
    private void closeStore() throws IOException {
        if (rs != null) {
            Logger.info("Total bytes written: " + totalWritten);

            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                Logger.error(e);
                throw new IOException(e.getMessage());
            } finally {
                rs = null;
            }
        }
    }
}
