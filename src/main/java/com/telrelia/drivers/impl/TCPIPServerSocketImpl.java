/*
 * Accepts incoming TCP/IP connections. requestBind asks the factory for a Mina acceptor wired to a
 * fresh OurIoHandler, and each opened connection is wrapped in a TCPIPSessionImpl and announced to
 * the server handler. Reads, errors and closes are routed back to that session by looking up the
 * SESSION_KEY attribute on the Mina session. Bind and unbind completions are reported to the
 * server handler whether or not the operation succeeded, and a default handler stands in whenever
 * none is set.
 */
package com.telrelia.drivers.impl;

import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.TCPIPServerHandler;
import com.telrelia.drivers.TCPIPServerSocket;
import com.telrelia.drivers.TCPIPSession;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketAcceptor;

public class TCPIPServerSocketImpl implements TCPIPServerSocket {
	//Handler
	private TCPIPServerHandler our_handler;
	//Our factory
	protected SessionFactoryImpl our_sess_factory;
	//IP address
	private InetSocketAddress our_ip;
	//Acceptor
	private SocketAcceptor our_acceptor;
	
    //Default handler: disconnects every accepted session
    private static class DefaultHandler implements TCPIPServerHandler {
    	/**
    	 * Accepted sessions get a graceful close through requestSessionDisconnect; a failure is
    	 * only logged through the factory logger.
    	 */
    	public void sessionAcceptCompleted(TCPIPServerSocket server, TCPIPSession session) { 
    		try {
    			session.requestSessionDisconnect();
    		} catch (SessionException sx) {
    			session.getSessionFactory().getLogger().error(sx);
    		}
    	}
		public void serverBindCompleted(TCPIPServerSocket server, boolean is_bound) { }
		public void serverUnbindCompleted(TCPIPServerSocket server) { }
    }

    /**
     * Handler methods for TCP/IP session (Mina IO handler)
     */
    private class OurIoHandler extends IoHandlerAdapter {
        public void sessionCreated(IoSession newsess) {
        }
        public void sessionOpened(IoSession newsess) {
        	try {
            	// The constructor tags newsess with SESSION_KEY, which later callbacks depend on.
            	// The session handler is fetched only after sessionAcceptCompleted, so a handler
            	// set there receives the connect completion.
            	TCPIPSessionImpl sess = new TCPIPSessionImpl(our_sess_factory, newsess);
            	//Notify handler that we've connected
            	our_handler.sessionAcceptCompleted(TCPIPServerSocketImpl.this, sess);
            	//Report connect completion to session handler
                sess.getSessionHandler().sessionConnectCompleted(sess, true);
        	} catch (IOException iox) {
        		// If wrapping fails, the raw Mina session is closed at once, since nothing else
        		// owns it.
        		System.out.println("sessionOpened(" + newsess + ") - exception " + iox);
        		newsess.close(true);
        	}
        }
        public void messageReceived(IoSession sess, Object msg) {
            // Untagged sessions are ignored; disconnect processing and cleanup remove the tag.
            TCPIPSessionImpl tcpsess = (TCPIPSessionImpl)sess.getAttribute(TCPIPSessionImpl.SESSION_KEY);
            if (tcpsess != null)
            	tcpsess.processRead((IoBuffer)msg);
        }
        /**
         * Any exception ends the session, and processDisconnect removes the tag, so the following
         * sessionClosed finds nothing and no second disconnect is reported.
         */
        public void exceptionCaught(IoSession sess, Throwable cause) {
            TCPIPSessionImpl tcpsess = (TCPIPSessionImpl)sess.getAttribute(TCPIPSessionImpl.SESSION_KEY);
            if (tcpsess != null)
            	tcpsess.processDisconnect();    
        }
        public void sessionClosed(IoSession sess) {
        	//If we have an active session, disconnect it
            TCPIPSessionImpl tcpsess = (TCPIPSessionImpl)sess.getAttribute(TCPIPSessionImpl.SESSION_KEY);
            if (tcpsess != null) 
            	tcpsess.processDisconnect();
        }
    }


    /**
     * One shared instance; getServerHandler compares identity with it to report null for the
     * default.
     */
    private static DefaultHandler defhand = new DefaultHandler();
    /**
     * Create server socket for incoming TCP/IP connections
     */
    TCPIPServerSocketImpl(SessionFactoryImpl our_factory) throws SessionException {
    	our_sess_factory = our_factory;
    	our_handler = defhand;
    	// Until setIPAddress is called, binds the wildcard address on port 23.
    	our_ip = new InetSocketAddress(23);
    }

	public void setServerHandler(TCPIPServerHandler handler) {
		if (handler == null) {
			our_handler = defhand;
		}
		else {
			our_handler = handler;
		}

	}

	public TCPIPServerHandler getServerHandler() {
		if (our_handler == defhand) {
			return null;
		}
		else {
			return our_handler;
		}
	}

	public void setIPAddress(InetSocketAddress ip) {
		our_ip = ip;
	}

	public InetSocketAddress getIPAddress() {
		return our_ip;
	}

	/**
	 * The finally block reports once per call: true if bound now or already bound, false if
	 * binding threw.
	 */
	public void requestBind() throws SessionException {
		boolean did_bind = false;
		try {
			//If already bound, just pass through
			if (our_acceptor != null) {
				did_bind = true;
				return;
			}
			if (our_acceptor != null) {
				our_acceptor.unbind();
				our_acceptor.dispose();
				our_acceptor = null;
			}
			try {
				// Each bind creates a new acceptor with address reuse on the factory's server
				// processor.
				our_acceptor = our_sess_factory.bindAcceptor(our_ip, new OurIoHandler());
				did_bind = true;
			} catch (IOException iox) {
				if (our_acceptor != null) {
					our_acceptor.unbind();
					our_acceptor.dispose();
					our_acceptor = null;
				}
				// The IOException becomes a SessionException, and the handler still sees false.
				throw new SessionException("Error opening socket");
			}
		}
		finally {
			our_handler.serverBindCompleted(this, did_bind);
		}
	}

	public void requestUnbind() throws SessionException {
		try { 
			// When not bound this does nothing, but completion is still reported.
			if (our_acceptor != null) {
				our_acceptor.unbind();
				our_acceptor.dispose();
				our_acceptor = null;
			}
		} finally {
			our_handler.serverUnbindCompleted(this);
		}

	}

    /**
	 * Get SessionFactory for this server socket
	 */
	public SessionFactory getSessionFactory() { return our_sess_factory; }
}
