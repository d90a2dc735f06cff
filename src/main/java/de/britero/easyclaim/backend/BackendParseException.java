/*
 * Signals that a response arrived but its body, or the string in its Result field, wasn't valid
 * JSON; the JSONException is kept as cause.
 */
package de.britero.easyclaim.backend;

public class BackendParseException extends BackendException {
    public BackendParseException() {
    }

    public BackendParseException(String detailMessage) {
        super(detailMessage);
    }

    public BackendParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BackendParseException(Throwable throwable) {
        super(throwable);
    }
}
