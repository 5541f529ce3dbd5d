package com.telrelia.drivers;

/**
 * State of data write request for Session.  
 */
public interface SessionDataWriteRequest {
	/**
	 * Get session to which request was attached.
	 */
	public Session getSession();
	
	/**
	 * Get write handler registered for request.
	 */
	public SessionDataWriteHandler getDataWriteHandler();
	/**
	 * Get bytes written for data write request (so far).
	 * @return bytes written
	 */
	public int getBytesWritten();
	/**
	 * Check if write was successful (result will be valid only after
	 * callback for completed write has been handled). Note that
	 * a zero-length write can be issued just to get a callback.
	 * @return true if successful, false if not.
	 */
	public boolean wasSuccessful();
	
}
