/*
 * Checked exception signalling that a download passed its byte limit; the constructors only
 * forward message and cause to Exception.
 */
package ru.cysavio.vird.logic.transfer.exception;

public class FileVeryBigException extends Exception {
    public FileVeryBigException() {
    }

    public FileVeryBigException(String message) {
        super(message);
    }

    public FileVeryBigException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileVeryBigException(Throwable cause) {
        super(cause);
    }
}
