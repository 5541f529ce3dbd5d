package com.telrelia.drivers;

/**
 * Handler for session callbacks (group of methods).
 */
public interface SessionHandler {
	/**
	 * Called when starting connect of session.  This is used to provide
	 * callback for client code level actions that need to occur on connect
	 * of session (called before the connect call is actually issued)
	 * @param obj - affected session
	 */
	public void sessionStartingConnect(Session obj);
	/**
	 * Called after connect completion attempt.  If not connected,
	 * the failure was due to an IP error, etc.
	 * @param obj - affected session
	 * @param connected - true if connected, false if not 
	 */
	public void sessionConnectCompleted(Session obj, boolean connected);
	/**
	 * Called after disconnect completion.
	 * @param obj - affected session
	 */
	public void sessionDisconnectCompleted(Session obj);
	/**
	 * Called when data has been read from session.
	 * @param sr - session read information (buffer, session, etc)
	 * (valid until processing for this callback returns)
	 */
	public void sessionDataRead(SessionRead sr);
}
