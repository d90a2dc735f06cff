/*
 * Narrows BackendAppException to authorization failures, so handlers for BackendAppException or
 * BackendException also catch it; each constructor just forwards its message and cause.
 */
package de.greenrobot.net.error;

/**
 * Authorization error from backend.
 *
 */
public class BackendAuthorizationException extends BackendAppException {

	private static final long serialVersionUID = 1192790452714763116L;

	public BackendAuthorizationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BackendAuthorizationException(String detailMessage) {
		super(detailMessage);
	}

	public BackendAuthorizationException(Throwable throwable) {
		super(throwable);
	}

}
