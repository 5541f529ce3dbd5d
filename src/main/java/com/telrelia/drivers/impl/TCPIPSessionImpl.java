package com.telrelia.drivers.impl;

import com.telrelia.drivers.Session;
import com.telrelia.drivers.SessionDataWriteHandler;
import com.telrelia.drivers.SessionDataWriteRequest;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.SessionHandler;
import com.telrelia.drivers.SessionRead;
import com.telrelia.drivers.TCPIPSession;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;

import javax.net.ssl.SSLContext;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.filter.ssl.SslFilter;

/**
 * TCP/IP session
 */
public class TCPIPSessionImpl extends SessionImpl implements TCPIPSession {
	//Overall IP address
	private InetSocketAddress our_ip;
	//Connection status
    private ConnectFuture our_connect;
	//Our session
	private IoSession our_session;
	//Receive and send buffer size
	private static final int RCVBUFSIZE = 64*1024;
	private static final int SNDBUFSIZE = 64*1024;
    
    //Key for session objects used by handler
    static final String SESSION_KEY = "tcpipsessionimpl";
	//Session read callback data
	private static class SessionReadRslt implements SessionRead {
		/**
		 * Valid only during the sessionDataRead callback; the buffer belongs to the Mina message.
		 */
		TCPIPSessionImpl sess;
		ByteBuffer buffer;

		public Session getSession() { return sess; }

		public int getAvailableBytes() { return buffer.remaining(); }

		public int readBytes(byte[] buf, int off, int len) {
			// Clamps to available data, so a request larger than what is left returns fewer bytes,
			// or 0 when empty.
			if (len > buffer.remaining()) len = buffer.remaining();
			buffer.get(buf, off, len);
			return len;
		}

		public byte[] readBytes() {
			byte b[] = new byte[buffer.remaining()];
			buffer.get(b, 0, b.length);
			return b;
		}
		
	}
    /**
     * Create new active session
     */
    TCPIPSessionImpl(SessionFactoryImpl our_factory) throws SessionException {
    	super(our_factory);
		// Default target is port 23 on the wildcard address until setIPAddress is called.
		our_ip = new InetSocketAddress(23);
    }
    /**
     * Create new session based on incoming connection (mina session)
     * @param our_factory
     * @param sess - mina session
     * @throws SessionException
     */
    TCPIPSessionImpl(SessionFactoryImpl our_factory, IoSession sess) throws SessionException {
    	super(our_factory);
		// Incoming sessions are already connected, so the peer address becomes the stored address.
		our_ip = (InetSocketAddress)sess.getRemoteAddress();
		//Save session
		our_session = sess;
		// Tagging routes later Mina callbacks for this connection to this object.
		our_session.setAttribute(TCPIPSessionImpl.SESSION_KEY, this);
    }
	/**
	 * Clean up: cancel any pending connect and close the session.
	 * No methods should be called on the session after cleanup() is called.
	 */
	public void cleanup() {
		if (our_connect != null) {
			our_connect.cancel();
			our_connect = null;
		}
		if (our_session != null) {
			// Removing the tag first keeps the forced close from triggering processDisconnect and
			// a disconnect callback.
			our_session.removeAttribute(TCPIPSessionImpl.SESSION_KEY);
			if (our_session.isConnected()) { our_session.close(true); }
			our_session = null;
		}
		if (our_ip != null) {
			our_ip = null;
		}
	}
	/**
	 * Check to see if session is still valid (connected, not cleaned up,
	 * etc). If not valid, the plugin should cleanup() the session and
	 * forget its reference. Requests should not be issued while this
	 * method returns false.
	 * @return true if valid, false if it should be cleaned up and forgotten
	 */
	public boolean isValid() {
		return ((our_session != null) && our_session.isConnected());
	}
    /**
     * Set IP for connection for this session
     */
    public void setIPAddress(InetSocketAddress ip) { our_ip = ip; }
    /**
     * Get the IP address for connection for this session
     */
    public InetSocketAddress getIPAddress() { return our_ip; }
    /**
     * Get remote IP address of session (if connected)
     */
	public InetAddress getRemoteAddress() { 
		if ((our_session != null) && our_session.isConnected())
			return ((InetSocketAddress)our_session.getRemoteAddress()).getAddress(); 
		return null;
	}

    /**
     * Disconnect session
     */
    public void requestSessionDisconnect() throws SessionException {
    	//If session active, close it
    	if ((our_session != null) && our_session.isConnected()) {
    		our_session.close(false);
    	}
    }
    /**
     * Connect session
     */
    public void requestSessionConnect() throws SessionException {
		// Already-connected sessions ignore the request unless TLS is active; then the old session
		// is torn down and a new plain connect starts.
		if (!getTLSStarted()) {	//If TLS not started, and connect is active or done
			if ((our_connect != null) && our_connect.isConnected())	{ return; }
			if ((our_session != null) && our_session.isConnected()) { return; }
		}
    	//If session existing, clean session
		if (our_session != null) {
			// Untag before closing so the old connection's close does not report a disconnect for
			// the new attempt.
			our_session.removeAttribute(TCPIPSessionImpl.SESSION_KEY);
    		if (our_session.isConnected()) {
    			our_session.close(true);
    		}
			our_session = null;
		}
		//If connecting, end connect
		if (our_connect != null) {
			our_connect.cancel();
			our_connect = null;
		}
		//Invoke handler for starting operation
		getSessionHandler().sessionStartingConnect(this);
	try {
			//Connect, tagging the new Mina session with this object
            our_connect = our_sess_factory.getConnector().connect(our_ip, new IoSessionInitializer<ConnectFuture>() {
                public void initializeSession(IoSession ios, ConnectFuture f) {
                    // Tag set during session initialization so sessionOpened in the client handler
                    // can find this object.
                    ios.setAttribute(TCPIPSessionImpl.SESSION_KEY, TCPIPSessionImpl.this);
                }
            });
            //Report failed connects (successful ones are reported by the client handler)
            our_connect.addListener(new IoFutureListener<ConnectFuture>() {
                public void operationComplete(ConnectFuture f) {
                	// Successful connects are reported by the client handler via processConnect,
                	// so only failures are reported here.
                	if (!f.isConnected()) {
            			our_session = null;
            			our_connect = null;
            			getSessionHandler().sessionConnectCompleted(TCPIPSessionImpl.this, false);
                	}
                }
            });
        } catch (UnresolvedAddressException uax) {
            our_connect = null;
        	throw new SessionException("Error unresolved address");
        }
    }
    /**
     * Data write for session
     * @return write request object
     */
	public SessionDataWriteRequest requestDataWrite(byte[] data, int off, int len, SessionDataWriteHandler reqhand) 
		throws SessionException {
		if (our_session != null) {
			IoBuffer buf = null;
			WriteFuture f = null;
			// Zero-length requests write nothing and complete right away, giving the caller a
			// callback without traffic.
			if (len > 0) {
				buf = IoBuffer.wrap(data, off, len);
				f = our_session.write(buf);
			}
			//Create request object
			SessionDataWriteRequestImpl req = new SessionDataWriteRequestImpl(this, reqhand, buf, f);
			if (len == 0) {	//No data write - make callback immediately
				req.operationComplete(null);
			}
			return req;
		}
		// Only checks that a session object exists, not that it is still connected.
		throw new SessionException("Write while session not connected");
	}
    //Process disconnect
    void processDisconnect() {
    	//If we have an active session, disconnect it
    	if (our_session != null) {
			// Untag first so the close below does not re-enter this method through sessionClosed.
			our_session.removeAttribute(TCPIPSessionImpl.SESSION_KEY);
    		if (our_session.isConnected()) {
    			our_session.close(true);
    		}
			our_session = null;
		}
		// The connect future may have been stored after processConnect cleared it (the session can
		// open before connect() returns); a later requestSessionConnect must not take it for a live
		// connect.
		our_connect = null;
		// Always reports completion, even when no session was active.
		getSessionHandler().sessionDisconnectCompleted(this);    	
    }
    //Process read data
    void processRead(IoBuffer msg) {
    	SessionReadRslt rr = null;
    	SessionHandler sh = getSessionHandler();
    	rr = new SessionReadRslt();
    	// Wraps the Mina buffer without copying; it is only valid until the callback returns.
    	rr.buffer = msg.buf();
    	rr.sess = this;
    	sh.sessionDataRead(rr);
    }
    //Process connected
    void processConnect(IoSession ios) {
    	our_session = ios;
    	// Connect future is cleared once open so requestSessionConnect relies on the session
    	// state.
    	our_connect = null;
    	getSessionHandler().sessionConnectCompleted(this, true);
    }
	/**
	 * This is called to start TLS on session.  This assumes that the
	 * session is already connected. 
	 * @param ctx
	 * @param isclient - true if TLS client mode
	 * @param lastmsg - last static message to send out unencoded before going into
	 * TLS negotiation (if any)
	 * @throws SessionException - if error setting up TLS
	 */
	public void startTLS(SSLContext ctx, boolean isclient, byte[] lastmsg) 
	throws SessionException {
		//Check that session connected
    	if ((our_session == null) || (!our_session.isConnected())) {
    		throw new SessionException("startTLS exception: session not connected");
    	}
    	//Make sure TLS not started yet
    	if (our_session.getFilterChain().contains("tlsfilter")) {
    		throw new SessionException("startTLS exception: TLS already active");
    	}
    	//Start TLS
    	SslFilter flt = new SslFilter(ctx);
    	flt.setUseClientMode(isclient);
    	// Placed first in the chain so all later writes and reads pass through TLS.
    	our_session.getFilterChain().addFirst("tlsfilter", flt);
    	//If we have message to send
    	if ((lastmsg != null) && (lastmsg.length > 0)) {
    		//Enable single encryption bypass for this message
    		our_session.setAttribute(SslFilter.DISABLE_ENCRYPTION_ONCE, Boolean.TRUE);
    		//Send message
            IoBuffer buf = IoBuffer.wrap(lastmsg);
            our_session.write(buf);
    	}
	}
	/**
	 * Check if TLS started or not.
	 * @return true if started, false if not (normal socket)
	 */
	public boolean getTLSStarted() {
		return ((our_session != null) && our_session.getFilterChain().contains("tlsfilter"));
	}

}
