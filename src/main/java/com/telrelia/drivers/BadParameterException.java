package com.telrelia.drivers;

/**
 * API exception indicating that a bad parameter was passed into
 * an API method. 
 */
public class BadParameterException extends Exception {
	/**
	 * Fixed serialization id; changing it makes serialized instances of this exception unreadable
	 * by older builds.
	 */
	static final long serialVersionUID = 128409120894029518L;
	
	/**
	 * This constructor creates an exception instance that has the 
	 * provided text message.
	 * @param msg - exception message text
	 */
	public BadParameterException(String msg) { super(msg);	}
}
