package com.telrelia.drivers;

/**
 * Handler for completion of specific actions by TCP/IP server socket
 */
public interface TCPIPServerHandler {
	/**
	 * Called when an incoming session has been accepted
	 * @param svr - server socket
	 * @param obj - new session
	 */
	public void sessionAcceptCompleted(TCPIPServerSocket svr, TCPIPSession obj);
	/**
	 * Called after bind requested
	 * @param svr - server socket
	 * @param bound - true if bind was successful, false if it was not
	 */
	public void serverBindCompleted(TCPIPServerSocket svr, boolean bound);
	/**
	 * Called after unbind requested
	 * @param svr - server socket
	 */
	public void serverUnbindCompleted(TCPIPServerSocket svr);
}
