/*
 * Exercises the TCP session layer of SessionFactoryImpl over loopback in three cases: a connected
 * pair that exchanges data and disconnects, a connect to a port with no listener, and a rebind of
 * a port just after the server side closed a connection. Each test gets a fresh factory from init
 * and releases it in cleanup. Recorder turns handler callbacks into strings in a queue. Its next
 * method waits up to ten seconds and returns null on timeout, so a missing event fails an
 * assertEquals instead of hanging the test.
 */
package com.telrelia.drivers.impl;

import static org.junit.Assert.*;

import com.telrelia.drivers.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SessionLayerTest {
	/** Records what a SessionHandler hears */
	static class Recorder implements SessionHandler {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		public void sessionStartingConnect(Session obj) { }
		public void sessionConnectCompleted(Session obj, boolean connected) { events.add("connect:" + connected); }
		public void sessionDisconnectCompleted(Session obj) { events.add("disconnect"); }
		public void sessionDataRead(SessionRead sr) { events.add("data:" + new String(sr.readBytes())); }
		String next() throws InterruptedException { return events.poll(10, TimeUnit.SECONDS); }
	}

	SessionFactoryImpl sf;

	@Before
	public void init() throws Exception {
		sf = new SessionFactoryImpl();
		sf.init();
	}
	@After
	public void cleanup() { sf.cleanup(); }

	static int freePort() throws Exception {
		// Port 0 makes the system pick a free port; the socket closes at once so the test can bind
		// or connect to that number.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	TCPIPServerSocket bind(TCPIPServerHandler h, int port) throws Exception {
		TCPIPServerSocket svr = sf.createTCPIPServerSocket();
		svr.setServerHandler(h);
		svr.setIPAddress(new InetSocketAddress("127.0.0.1", port));
		svr.requestBind();
		return svr;
	}

	@Test
	public void acceptedSessionExchangesDataAndDisconnects() throws Exception {
		final Recorder server_side = new Recorder();
		final BlockingQueue<TCPIPSession> accepted = new LinkedBlockingQueue<TCPIPSession>();
		int port = freePort();
		TCPIPServerSocket svr = bind(new TCPIPServerHandler() {
			public void sessionAcceptCompleted(TCPIPServerSocket s, TCPIPSession obj) {
				// The handler is set inside the accept callback, and the test then expects
				// server_side to hear "connect:true" from this session.
				obj.setSessionHandler(server_side);
				accepted.add(obj);
			}
			public void serverBindCompleted(TCPIPServerSocket s, boolean bound) { }
			public void serverUnbindCompleted(TCPIPServerSocket s) { }
		}, port);

		Recorder client_side = new Recorder();
		TCPIPSession client = sf.createTCPIPSession();
		client.setSessionHandler(client_side);
		client.setIPAddress(new InetSocketAddress("127.0.0.1", port));
		client.requestSessionConnect();
		// Events are awaited in this order: client connect, the accepted server session, then the
		// server session's own connect.
		assertEquals("connect:true", client_side.next());
		TCPIPSession srvsess = accepted.poll(10, TimeUnit.SECONDS);
		assertNotNull(srvsess);
		assertEquals("connect:true", server_side.next());

		byte[] b = "hello".getBytes();
		client.requestDataWrite(b, 0, b.length, null);
		assertEquals("data:hello", server_side.next());
		b = "back".getBytes();
		srvsess.requestDataWrite(b, 0, b.length, null);
		assertEquals("data:back", client_side.next());

		// One disconnect request from the client is expected to produce a "disconnect" event on
		// both ends.
		client.requestSessionDisconnect();
		assertEquals("disconnect", client_side.next());
		assertEquals("disconnect", server_side.next());
		svr.requestUnbind();
	}

	@Test
	public void connectToClosedPortReportsFailure() throws Exception {
		Recorder rec = new Recorder();
		TCPIPSession client = sf.createTCPIPSession();
		client.setSessionHandler(rec);
		client.setIPAddress(new InetSocketAddress("127.0.0.1", freePort()));
		client.requestSessionConnect();
		// A refused connect is reported through sessionConnectCompleted with false, not by an
		// exception from requestSessionConnect.
		assertEquals("connect:false", rec.next());
	}

	@Test
	public void portRebindsAtOnceAfterServerClosedConnection() throws Exception {
		final BlockingQueue<TCPIPSession> accepted = new LinkedBlockingQueue<TCPIPSession>();
		TCPIPServerHandler h = new TCPIPServerHandler() {
			public void sessionAcceptCompleted(TCPIPServerSocket s, TCPIPSession obj) { accepted.add(obj); }
			public void serverBindCompleted(TCPIPServerSocket s, boolean bound) { }
			public void serverUnbindCompleted(TCPIPServerSocket s) { }
		};
		int port = freePort();
		TCPIPServerSocket svr = bind(h, port);
		try (Socket client = new Socket("127.0.0.1", port)) {
			TCPIPSession srvsess = accepted.poll(10, TimeUnit.SECONDS);
			assertNotNull(srvsess);
			srvsess.requestSessionDisconnect();	// the server side closes first: its end waits out TIME_WAIT
			// A read returning -1 means the client saw the server's close before
			// try-with-resources closes the client socket.
			assertEquals(-1, client.getInputStream().read());
		}
		svr.requestUnbind();

		// The same port is bound again and released straight away; the test passes only if this
		// goes through without an exception while the earlier server end may still be in
		// TIME_WAIT.
		bind(h, port).requestUnbind();
	}
}
