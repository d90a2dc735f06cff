/*
 * Abstract checked root of the backend errors: BackendAppException and BackendSysException extend
 * it, so one catch clause covers both branches, and its constructors mirror those of Exception.
 */
package de.greenrobot.net.error;

/**
 * Abstract superclass for all exceptions related to backend problems.
 */
public abstract class BackendException extends Exception {
	private static final long serialVersionUID = -2030843900781098916L;

	public BackendException() {
		super();
	}

	public BackendException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BackendException(String detailMessage) {
		super(detailMessage);
	}

	public BackendException(Throwable throwable) {
		super(throwable);
	}

}
