package de.greenrobot.net.error;

/**
 * Consider these technical errors which a user probably cannot control. 
 *
 */
public class BackendSysException extends BackendException {
	/**
	 * Parent of the HTTP-code and parsing errors; mapping this class covers both unless they are
	 * mapped themselves.
	 */
	private static final long serialVersionUID = -4852735007708724225L;

	public BackendSysException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BackendSysException(String detailMessage) {
		super(detailMessage);
	}

	public BackendSysException(Throwable throwable) {
		super(throwable);
	}

}
