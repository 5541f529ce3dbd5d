package com.telrelia.drivers;

import java.net.InetSocketAddress;

/**
 * This is server socket for accepting incoming TCPIP connections.
 */
public interface TCPIPServerSocket {
	/**
	 * Get the session factory that was the source of this server socket.
	 * NOT valid until factory initialized (init() called).
	 * @return factory - factory that created this server socket
	 */
	public SessionFactory getSessionFactory();
	/**
	 * Set server handler for this socket.  Server handler is called 
	 * for the normal server operations (e.g. accept completion, bind and unbind
	 * completion); if it is null, a default implementation will be substituted
	 * @param sh - TCPIPServerHandler to use (or null to use the default implementation).
	 */
	public void setServerHandler(TCPIPServerHandler sh);
	/**
	 * Get server handler for this socket.
	 * @return hand - TCPIPServerHandler in use (or null if default).
	 */
	public TCPIPServerHandler getServerHandler();
	/**
	 * Set the IP address and port to use for bind for this server socket.
	 * NOT valid until factory initialized (init() called).
	 * @param ip - ip address to use for bind socket
	 */
	public void setIPAddress(InetSocketAddress ip);
	/**
	 * Get the IP address and port to use for bind for this server socket.
	 * NOT valid until factory initialized (init() called).
	 * @return ip used for bind
	 */
	public InetSocketAddress getIPAddress();
	/**
	 * Request bind. Actions will be initiated as sessions are accepted on the bound socket.
	 * The result is signalled via TCPIPServerHandler.serverBindCompleted().  If server already
	 * bound, this request will be ignored.  NOT valid until factory initialized (init() called).
	 * @throws SessionException - if socket cannot be opened
	 */
	public void requestBind() throws SessionException;
	/**
	 * Request unbind (socket will be closed, and incoming sessions
	 * will presumably cause port rejections). If server already
	 * unbound, this request will be ignored.  NOT valid until factory initialized 
	 * (init() called).
	 */
	public void requestUnbind() throws SessionException;
}
