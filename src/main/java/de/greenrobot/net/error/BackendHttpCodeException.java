/*
 * Carries an HTTP status code and its status text as a system-level backend error.
 */
package de.greenrobot.net.error;

public class BackendHttpCodeException extends BackendSysException {
	private static final long serialVersionUID = 1318090929865499274L;
	private final int httpCode;
	private final String statusText;

	public BackendHttpCodeException(int code, String statusText) {
		// The message reads like "HTTP code 404: Not Found", and a null statusText prints as
		// "null".
		super("HTTP code " + code + ": " + statusText);
		this.httpCode = code;
		this.statusText = statusText;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getStatusText() {
		return statusText;
	}

}
