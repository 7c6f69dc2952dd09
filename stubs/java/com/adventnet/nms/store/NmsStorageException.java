// Stand-in for the host server's store failure (outside code, not in this repository).
package com.adventnet.nms.store;

public class NmsStorageException extends Exception {
    public NmsStorageException(String message) {
        super(message);
    }

    public NmsStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
