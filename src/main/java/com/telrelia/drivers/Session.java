package com.telrelia.drivers;

/**
 * This interface is used for exchange of data with a remote entity.
 * It will generally be a TCPIP/TLS session (client or server).  
 * 
 * For a communication object implementing this interface, the 
 * normal lifecycle will involve the following steps:
 * <ul>
 * <li>Object will be created by factory</li>
 * <li>SessionHandler will be setup (setSessionHandler())</li> 
 * <li>Object may be configured (setIPAddress(), etc)</li> 
 * <li>Connection can be initiated (requestSessionConnect())
 *   	<ul>
 * 		<li>Client session will get connected after request connect</li>
 *    	<li>Server session will be connected when accept completes (e.g. 
 *    		TCPIPServerHandler.sessionAcceptCompleted())</li>
 *      </ul>
 * </li>
 * <li>Once connected, a session handler will be invoked for connect completion
 *   	(see sessionConnectCompleted())</li>
 * <li>If a TLS client or server, start TLS after connected (startTLS())</li>
 * <li>If a TLS client or server, the last message (if any -- optional) before TLS,
 * which does not need to be encoded, can be written by providing it in the startTLS call (session
 * must be connected before startTLS is called)</li>
 * <li>Writes (requestDataWrite()) can be issued once connected</li>
 * <li>Reads will be handled by the SessionHandler (see sessionDataRead())</li>
 * <li>The session can be disconnected (requestSessionDisconnect())</li> 
 * <li>Once disconnected, a session handler will be invoked for disconnect completion
 *   	(see sessionDisconnectCompleted())</li> 
 * <li>Once no longer needed, session will be freed (cleanup())</li> 
 * <li>The isValid() method tells whether the session is still usable; if it is not,
 * cleanup() should be called and the session object forgotten.</li>
 * </ul>
 */
public interface Session {
	/**
	 * Get the session factory that was the source of this session.
	 * @return factory - factory that created this session
	 */
	public SessionFactory getSessionFactory();
	/**
	 * Set SessionHandler for this session. SessionHandler is called 
	 * for the normal session operations; if this is null, a default
	 * implementation will be substituted.
	 * @param sh - SessionHandler to use (or null to use default implementation).
	 */
	public void setSessionHandler(SessionHandler sh);
	/**
	 * Get SessionHandler for this session.
	 * @return handler - SessionHandler in use (never null).
	 */
	public SessionHandler getSessionHandler();
	/**
	 * Request session disconnect.  Disconnect call will be completed
	 * by call to disconnect completion (as SessionHandler method, which
	 * may occur before or after this call if initiated by remote side).
	 * If session not connected, this call is ignored.
	 */
	public void requestSessionDisconnect() throws SessionException;
	/**
	 * Request session connect.  For TCPIP sessions, this method signals that 
	 * the session start connecting (connect() call for client), and
	 * sessionConnectCompleted() for SessionHandler will be called once done.
	 * If session already connected, this call is ignored.
	 */
	public void requestSessionConnect() throws SessionException;
	/**
	 * Request data write.  Sequential writes will be done in order.
	 * @param data - buffer to be transmitted
	 * @param offset - offset into data buffer to start transmitting
	 * @param length - number of bytes to transmit
	 * @param reqhand - handler for completion of write (or null if no callback needed)
	 * @return write request
	 * @throws SessionException if exception writing data (e.g. not connected)
	 */
	public SessionDataWriteRequest requestDataWrite(byte[] data, int offset, int length, SessionDataWriteHandler reqhand)
	throws SessionException;
	/**
	 * Cleanup data structures associated with this session.  Once
	 * called, session is invalidated, and should be forgotten by plugin
	 * (if not in valid state - see isValid() to determine if this should 
	 * be called)
	 */
	public void cleanup();	
	/**
	 * Check to see if session is still valid (connected, not cleaned up, etc). If not
	 * valid, the plugin should cleanup() the session and forget its reference.
	 * Requests should not be issued on this session while this method returns false.
	 * @return true if valid, false if it should be cleaned up and forgotten
	 */
	public boolean isValid();
}
