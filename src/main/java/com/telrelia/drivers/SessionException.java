package com.telrelia.drivers;

import java.io.IOException;

/**
 * Session exception.  This indicates that an error
 * occurred that will make the session (or related session
 * objects) unusable (e.g. has been invalidated).
 */
public class SessionException extends IOException {
	/**
	 * Fixed serialization id; keep it unchanged so serialized exceptions stay compatible across
	 * builds.
	 */
	public static final long serialVersionUID = 1555713331611867253L;

	/**
	 * Create exception with base message
	 */
	public SessionException() {
		// Default text used when no specific message is supplied.
		super("Session Exception");
	}
	/**
	 * Create exception with specific message text
	 * @param msg - message
	 */
	public SessionException(String msg) {
		super(msg);
	}
}
