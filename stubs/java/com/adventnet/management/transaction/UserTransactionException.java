// Stand-in for the host server's transaction failure (outside code, not in this repository).
package com.adventnet.management.transaction;

public class UserTransactionException extends Exception {
    public UserTransactionException(String message) {
        super(message);
    }
}
