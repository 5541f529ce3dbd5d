package com.telrelia.drivers;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

/**
 * This interface is an extension of the Session interface for
 * sessions based on IP (TCPIP).
 */
public interface TCPIPSession extends Session {
	/**
	 * Set the IP address and port to use for connection for this session. The
	 * connection will not be initiated until requestSessionConnect() is called.
	 * This setting is ignored once the session is connected.
	 */
	public void setIPAddress(InetSocketAddress ip);
	/**
	 * Get the IP address and port to use for connection for this session.
	 * @return ip used for connect
	 */
	public InetSocketAddress getIPAddress();
	/**
	 * Get remote IP address of session (if connected).
	 * @return IP address, or null if no peer or not connected
	 */
	public InetAddress getRemoteAddress();
	/**
	 * This is called to start TLS on session.  This assumes that the session
	 * is already connected.  Once the buffer has been written, TLS will 
	 * be initiated over socket.  If this method is called erroneously (e.g. already
	 * started once) or another error occurs (e.g. session is not connected), SessionException 
	 * will be thrown. If the buffer is not null or empty, it will be written to the socket without
	 * TLS encoding as the next data written to the socket after the call returns.
	 * @param ctx - SSL context to use
	 * @param isclient - true if TLS client mode
	 * @param lastmsg - last static message to send out unencoded before going into
	 * TLS negotiation (if any)
	 * @throws SessionException - if error setting up TLS
	 */
	public void startTLS(SSLContext ctx, boolean isclient, byte[] lastmsg) 
	throws SessionException;
	/**
	 * Check if TLS started or not.
	 * @return true if started, false if not (normal socket)
	 */
	public boolean getTLSStarted();
}
