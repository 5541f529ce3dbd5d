package com.telrelia.drivers.impl;

import com.telrelia.drivers.SerialPortSession;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.TCPIPServerSocket;
import com.telrelia.drivers.TCPIPSession;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.service.SimpleIoProcessorPool;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Mina-based factory; init() must run before any session or server socket is created, and
 * cleanup() disposes all shared processors.
 */
public class SessionFactoryImpl implements SessionFactory {
	//Session factory (logger)
	private static Logger log = Logger.getLogger("TelreLiaSessionFactory");
	//IO buffer size
	private static final int BUFFER_SIZE = 16384;
	//Max elapsed time
    private static final int MAX_ELAPSED_TIME = 10000;
    //Processor for sessions
    private SimpleIoProcessorPool<NioSession> our_processor;
    //Processor for server sessions
    private SimpleIoProcessorPool<NioSession> our_server_processor;
    //Connector for client sessions
    private NioSocketConnector our_connector;

    //Handler for client sessions
    private class OurClientHandler extends IoHandlerAdapter {
    	//Empty constructor
    	public OurClientHandler() {}
    	
        public void sessionCreated(IoSession sess) {
        	
        }
        /**
         * Only sessions tagged with SESSION_KEY at connect time are routed; untagged or cleaned-up
         * sessions are ignored.
         */
        public void sessionOpened(IoSession sess) {
            TCPIPSessionImpl tcpsess = 
                (TCPIPSessionImpl)sess.getAttribute(TCPIPSessionImpl.SESSION_KEY);
            if (tcpsess != null) 
            	tcpsess.processConnect(sess);
        }
        public void messageReceived(IoSession sess, Object msg) {
            TCPIPSessionImpl tcpsess = (TCPIPSessionImpl)sess.getAttribute(TCPIPSessionImpl.SESSION_KEY);
            if (tcpsess != null)
            	tcpsess.processRead((IoBuffer)msg);
        }
        public void exceptionCaught(IoSession sess, Throwable cause) {
            System.out.println("exceptionCaught(" + sess + "," + cause + ")");
            // Any cause ends the session: disconnect processing untags and closes it, so
            // sessionClosed does not report it a second time.
            if (cause == null) {
            	return;
            }
            TCPIPSessionImpl tcpsess = (TCPIPSessionImpl)sess.getAttribute(TCPIPSessionImpl.SESSION_KEY);
            if (tcpsess != null)
            	tcpsess.processDisconnect();    
        }
        /**
         * Cleanup and disconnect remove the attribute first, so a close they started does not
         * report a second disconnect.
         */
        public void sessionClosed(IoSession sess) {
        	//If we have an active session, disconnect it
            TCPIPSessionImpl tcpsess = (TCPIPSessionImpl)sess.getAttribute(TCPIPSessionImpl.SESSION_KEY);
            if (tcpsess != null) 
            	tcpsess.processDisconnect();
        }
    }
    /**
     * Create session factory for TelreLia drivers
     */
    public SessionFactoryImpl() throws SessionException {
    }
    
    public void init() throws SessionException {
        //Create processors
        our_processor = new SimpleIoProcessorPool<NioSession>(NioProcessor.class);
        // Server sessions use a separate processor pool from client sessions.
        our_server_processor = new SimpleIoProcessorPool<NioSession>(NioProcessor.class);
        //Create client connector
        our_connector = new NioSocketConnector(our_processor);
        // Read buffer size bounds how much data a single messageReceived callback can carry.
        our_connector.getSessionConfig().setReadBufferSize(BUFFER_SIZE);
        our_connector.setHandler(new OurClientHandler());
        //Limit TLS filter logging to INFO
        Logger l;
        
        // Raise the TLS filter loggers to INFO so handshake debug output stays out of the log.
        l = Logger.getLogger("org.apache.mina.filter.ssl.SslFilter");
        if (l != null) {
        	l.setLevel(Level.INFO);
        }
        l = Logger.getLogger("org.apache.mina.filter.ssl.SslHandler");
        if (l != null) {
        	l.setLevel(Level.INFO);
        }        
    }
    public void cleanup() {
        // Connector is disposed before the processor pool it was built on.
        if (our_connector != null) {
        	our_connector.dispose();
        	our_connector = null;
        }
        if (our_processor != null) {
        	our_processor.dispose();
        	our_processor = null;
        }
        if (our_server_processor != null) {
        	our_server_processor.dispose();
        	our_server_processor = null;
        }
    }
    /**
     * Create outgoing (active) TCP/IP session.
     * @return TCPIP session
 	 * @throws SessionException - if unable to create session
     */
	public TCPIPSession createTCPIPSession() throws SessionException {
		return new TCPIPSessionImpl(this);
	}
    /**
     * Create TCP/IP server socket (listens for incoming sessions)
     * @return server socket
 	 * @throws SessionException - if unable to create session
     */
	public TCPIPServerSocket createTCPIPServerSocket() throws SessionException {
		return new TCPIPServerSocketImpl(this);
	}
	/**
     * Create serial port session (not supported - always null)
     * @return serial port session
     */	
	public SerialPortSession createSerialPortSession() {
		// Serial ports are not supported by this factory; callers must handle a null result.
		return null;
	}
	/**
	 * Get logger for this session factory
	 */
	public Logger getLogger() { return log; } 
	//Get connector
	IoConnector getConnector() { return our_connector; }
	//Bind server
	SocketAcceptor bindAcceptor(InetSocketAddress sock, IoHandler handler) throws IOException {
		// Each bind creates its own acceptor sharing the server processor pool; the caller owns
		// and must dispose it.
		SocketAcceptor accept = new NioSocketAcceptor(our_server_processor);
		accept.setHandler(handler);
		accept.setReuseAddress(true);
		accept.bind(sock);
		return accept;
	}

}
