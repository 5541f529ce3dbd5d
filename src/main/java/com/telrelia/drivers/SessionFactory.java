package com.telrelia.drivers;

import org.apache.log4j.Logger;

/**
 * Interface for session factory.  This is used to create communication
 * objects that can be used by plugins.
 */
public interface SessionFactory {
	/**
	 * Create outgoing (active) TCP/IP session.  The session (and all resulting 
	 * sessions) will not be valid until init() has been called.  If this method
	 * is called before init() or after cleanup(), then the behavior is undefined.
	 * @return TCPIP session
 	 * @throws SessionException - if unable to create session
	 */
	public TCPIPSession createTCPIPSession() throws SessionException;
	/**
	 * Create TCP/IP server socket (listens for incoming sessions).  The session
	 * (and all resulting sessions) will not be valid until init() has been called.
	 * If this method is called before init() or after cleanup(), then the
	 * behavior is undefined.
	 * @return server socket
 	 * @throws SessionException - if unable to create session
	 */
	public TCPIPServerSocket createTCPIPServerSocket() throws SessionException;
	/**
	 * Create serial port session.  The session (and all resulting sessions) will
	 * not be valid until init() has been called.  If this method is called before
	 * init() or after cleanup(), then the behavior is undefined.
	 * @return serial port session
 	 * @throws SessionException - if unable to create session
	 */	
	public SerialPortSession createSerialPortSession() throws SessionException;
	/**
	 * Get logger for this session factory.
	 */
	public Logger getLogger();
	/**
	 * Initialize session factory (once).  Sessions should not be created 
	 * (by calling create method) unless this has been successfully done.
	 * @throws SessionException - if error initializing
	 */
	public void init() throws SessionException;
	/**
	 * Cleanup session factory.  No calls to factory should be made after
	 * cleanup() is called, and there must not be any open sessions.
	 */
	public void cleanup();
}
