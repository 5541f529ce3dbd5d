package com.telrelia.drivers;

/**
 * Handler for completion of data write
 */
public interface SessionDataWriteHandler {
	/**
	 * Called when data write completed for writeData request
	 * @param dwr - request that completed
	 */
	public void sessionDataWriteComplete(SessionDataWriteRequest dwr);
}
