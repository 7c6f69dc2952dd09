// Stand-in for the host's persistence library (outside code, not in this repository): a failed database access.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
