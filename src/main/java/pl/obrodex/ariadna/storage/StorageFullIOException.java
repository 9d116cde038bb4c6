package pl.obrodex.ariadna.storage;

import java.io.IOException;

/**
 * IOException to report problems with storage. Thrown when record store in which
 * we can write is full.
 */
public class StorageFullIOException extends IOException {

    public StorageFullIOException(String message) {
        // The message is the file name whose stores ran out of room, as passed in by
        // StorageOutputStream.
        super(message);
    }
}
