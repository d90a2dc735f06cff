/*
 * Checked exception for application-level backend errors, kept apart from BackendSysException so
 * that callers can catch each branch separately.
 */
package de.greenrobot.net.error;

/**
 * Application error from backend.
 */
public class BackendAppException extends BackendException {
	private static final long serialVersionUID = 3186005898790515927L;

	public BackendAppException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BackendAppException(String detailMessage) {
		super(detailMessage);
	}

	public BackendAppException(Throwable throwable) {
		super(throwable);
	}

}
