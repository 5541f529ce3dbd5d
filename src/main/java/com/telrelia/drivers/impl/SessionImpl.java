package com.telrelia.drivers.impl;

import com.telrelia.drivers.Session;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.SessionHandler;
import com.telrelia.drivers.SessionRead;

/**
 * Base of the sessions created by SessionFactoryImpl: factory and handler bookkeeping
 */
public abstract class SessionImpl implements Session {
	//Our factory
	protected SessionFactoryImpl our_sess_factory;
	//Handler (written on the processor thread, read on the I/O threads)
	private volatile SessionHandler our_handler = DEFAULT_HANDLER;

	//Default handler: ignores every event and discards data read
	private static class DefaultHandler implements SessionHandler {
		public void sessionStartingConnect(Session obj) { }
		public void sessionConnectCompleted(Session obj, boolean connected) { }
		public void sessionDisconnectCompleted(Session obj) { }
		public void sessionDataRead(SessionRead sr) { sr.readBytes(); }
	}
	private static final SessionHandler DEFAULT_HANDLER = new DefaultHandler();

	SessionImpl(SessionFactoryImpl our_factory) throws SessionException {
		our_sess_factory = our_factory;
	}

	public SessionFactory getSessionFactory() { return our_sess_factory; }

	public void setSessionHandler(SessionHandler sh) {
		our_handler = (sh != null) ? sh : DEFAULT_HANDLER;
	}

	public SessionHandler getSessionHandler() { return our_handler; }
}
