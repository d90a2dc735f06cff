/*
 * System-level backend error for parsing failures, so handlers that catch only BackendAppException
 * do not catch it.
 */
package de.greenrobot.net.error;

/**
 * Parsing error from backend.
 *
 */
public class BackendParsingException extends BackendSysException {

	private static final long serialVersionUID = -9069492333903930613L;

	public BackendParsingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BackendParsingException(String detailMessage) {
		super(detailMessage);
	}

	public BackendParsingException(Throwable throwable) {
		super(throwable);
	}

}
