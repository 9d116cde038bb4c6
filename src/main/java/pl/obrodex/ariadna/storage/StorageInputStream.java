package pl.obrodex.ariadna.storage;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import pl.obrodex.ariadna.util.Logger;

/**
 * Class that allows reading from MRSFOF RMS records. Besides reading it is also
 * capable of moving between records, closing stores etc.
 */
public class StorageInputStream extends InputStream {

    /** record store we're currently working with */
    RecordStore rs;
    /** buffer read from current store */
    byte[] buffer;
    /** position in buffer - 0 <= pos < maxInBuffer */
    int posInBuffer;
    /** first empty position in buffer - 0 < maxInBuffer <= buffer.length */
    int maxInBuffer;
    /** current record number */
    int currentRecord;
    /** total number of records */
    int recordsCount;
    /** current storage number */
    int currentStore;
    /** total number of stores */
    int storesCount;
    /** stream's filename */
    final String fileName;
    /** size given in first record */
    final int fileSize;

    int totalRead;

    /**
     * Stores are counted before the first one is opened, and the first three bytes are consumed
     * here as the size header, so callers read only the payload.
     */
    public StorageInputStream(String fileName) throws IOException {
        this.fileName = fileName;
        this.storesCount = countRS();
        openNext();
        this.fileSize = StorageManagement.getSize(this);
    }

    /** {@inheritDoc} */
    public int read(byte[] b, int off, int len) throws IOException {
        // Refills on buffer.length rather than maxInBuffer, so a new record is opened only once
        // the whole returned array has been consumed.
        if (posInBuffer == buffer.length) {
            boolean isThereNext = openNext();
            if (!isThereNext) {
                return -1;
            }
        }
        // Returns at most the rest of the current record; a caller asking for more gets a short
        // read and must call again.
        int toCopy = Math.min(len, buffer.length - posInBuffer);
        System.arraycopy(buffer, posInBuffer, b, off, toCopy);
        posInBuffer += toCopy;
        totalRead += toCopy;
        return toCopy;
    }

    /** {@inheritDoc} */
    public int read() throws IOException {
        // A null buffer marks a closed stream; read(byte[], int, int) has no such check.
        if (buffer == null) {
            throw new IOException("Already closed!");
        }
        if (posInBuffer == buffer.length) {
            boolean isThereNext = openNext();
            if (!isThereNext) {
                return -1;
            }
        }
        totalRead++;
        return buffer[posInBuffer++] & 0xFF;
    }

    /**
     * Open next record, eventually switching to next record store, previous
     * will be closed.
     * @return <code>true</code> if there is next chunk of data;
     *         <code>false</code> otherwise
     * @throws IOException
     */
    private boolean openNext() throws IOException {
        // currentRecord and currentStore start at 0, so the first call opens record 1 of store 1.
        // RMS record IDs are 1-based.
        if (++currentRecord > recordsCount) {
            // next store
            closeStore();
            // Store numbering is 1-based and contiguous up to storesCount; a gap makes
            // openNextStore fail with an IOException.
            if (++currentStore > storesCount) {
                return false;
            }
            openNextStore();
            // A newly opened store is assumed to hold at least one record, since record 1 is
            // fetched without a check.
            openNextRecord();
            return true;
        } else {
            openNextRecord();
            return true;
        }
    }

    /**
     * Open next record from current store.
     *
     * @throws IOException
     */
    private void openNextRecord() throws IOException {
        try {
            buffer = rs.getRecord(currentRecord);
            maxInBuffer = rs.getRecordSize(currentRecord);
            posInBuffer = 0;
        } catch (RecordStoreException e) {
            Logger.error(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Open next record store. Assumes that
     * <code>currentStore</code> has already been incremented.
     *
     * @throws IOException
     */
    private void openNextStore() throws IOException {
        try {
            String rsn = StorageManagement.getRSName(fileName, currentStore);
            rs = RecordStore.openRecordStore(rsn, false);
            recordsCount = rs.getNumRecords();
            currentRecord = 1;
        } catch (RecordStoreException e) {
            Logger.error(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Count record stores belonging to this MRSFOF
     *
     * @return number of record stores
     */
    private int countRS() {
        // Every store whose name starts with fileName and the suffix is counted, so another file
        // whose name has this one as a prefix is not.
        String[] list = RecordStore.listRecordStores();
        if (list == null) {
            return 0;
        }
        String prefix = fileName + StorageManagement.MRSFOF_SUFFIX;
        int sum = 0;
        for (int i = 0; i < list.length; i++) {
            sum += list[i].startsWith(prefix) ? 1 : 0;
        }
        return sum;
    }

    /** {@inheritDoc} */
    public void close() throws IOException {
        Logger.info("Closing: " + fileName);
        Logger.info("Read: " + totalRead);
        closeStore();
        // Nulling the buffer is what makes a later read() throw "Already closed!".
        buffer = null;
    }

    /**
     * Close record store.
     *
     * @throws IOException
     */
    private void closeStore() throws IOException {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                Logger.error(e);
                throw new IOException(e.getMessage());
            } finally {
                // Cleared even when closing fails, so a second close does not retry on the same
                // store.
                rs = null;
            }
        }
    }

    /**
     * @return the file size
     */
    public int getFileSize() {
        return fileSize;
    }
}
