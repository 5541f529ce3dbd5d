package com.telrelia.drivers;

/**
 * Session read callback packaging.  This is generally valid only within the context
 * of the sessionDataRead() callback for the session handler for the connection providing
 * the data.
 */
public interface SessionRead {
	/**
	 * Get session that data was read from
	 */
	public Session getSession();
	/**
	 * Get number of bytes available
	 */
	public int getAvailableBytes();
	/**
	 * Read bytes from the provided buffer. An internal offset will be kept, so
	 * data is returned in the order received.
	 */
	public int readBytes(byte[] buf, int off, int len);
	/**
	 * Read bytes into a newly-allocated buffer (with all available data).  An 
	 * internal offset will be kept, so data is returned in the order received.
	 */
	public byte[] readBytes();
}
