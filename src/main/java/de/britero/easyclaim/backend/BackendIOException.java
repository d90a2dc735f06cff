/*
 * Signals a server call that failed at the transport level: the request couldn't be executed, the
 * status wasn't successful, or the body couldn't be read.
 */
package de.britero.easyclaim.backend;

import java.io.IOException;

public class BackendIOException extends BackendException {
    public BackendIOException() {
    }

    public BackendIOException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Unlike the base class, this constructor accepts only an IOException as cause.
     */
    public BackendIOException(String detailMessage, IOException throwable) {
        super(detailMessage, throwable);
    }

    public BackendIOException(IOException throwable) {
        super(throwable);
    }
}
