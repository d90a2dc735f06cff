/*
 * Narrows BackendAppException to authentication failures, so a catch of BackendAppException also
 * catches it; each constructor only passes its message and cause up the chain.
 */
package de.greenrobot.net.error;

/**
 * Authentication (login, signup) error from backend.
 *
 */
public class BackendAuthenticationException extends BackendAppException {

	private static final long serialVersionUID = 1192790452714763116L;

	public BackendAuthenticationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BackendAuthenticationException(String detailMessage) {
		super(detailMessage);
	}

	public BackendAuthenticationException(Throwable throwable) {
		super(throwable);
	}

}
