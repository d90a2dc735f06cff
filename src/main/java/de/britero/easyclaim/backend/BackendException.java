/*
 * Unchecked base for every server failure, so callers of the backend need no throws clauses and
 * can catch one type for both I/O and parse errors.
 */
package de.britero.easyclaim.backend;

public class BackendException extends RuntimeException {
    public BackendException() {
    }

    public BackendException(String detailMessage) {
        super(detailMessage);
    }

    public BackendException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BackendException(Throwable throwable) {
        super(throwable);
    }
}
