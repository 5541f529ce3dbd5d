package com.telrelia.drivers.impl;

import com.telrelia.drivers.Session;
import com.telrelia.drivers.SessionDataWriteHandler;
import com.telrelia.drivers.SessionDataWriteRequest;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;

/**
 * Data write request for TCPIP Mina session
 */
public class SessionDataWriteRequestImpl implements SessionDataWriteRequest, IoFutureListener<WriteFuture> {
	private SessionDataWriteHandler our_handler;
	private boolean is_done;
	private Session our_session;
	private IoBuffer buff;
	
	/**
	 * A null future means no write was issued (zero-length request); the caller must then invoke
	 * operationComplete itself.
	 */
	SessionDataWriteRequestImpl(Session sess, SessionDataWriteHandler hnd, IoBuffer data, WriteFuture f) {
		our_session = sess;
		our_handler = hnd;
		buff = data;
		if (f != null) {
			f.addListener(this);
		}
	}
	/**
	 * Get session to which request was attached.
	 */
	public Session getSession() { return our_session; }
	/**
	 * Get write handler registered for request.
	 */
	public SessionDataWriteHandler getDataWriteHandler() { return our_handler; }
	/**
	 * Get bytes written for data write request (so far).
	 * @return bytes written
	 */
	public int getBytesWritten() {
		if (buff != null) {
			// Counts consumed bytes, e.g. a 100-byte wrap with 40 remaining reports 60 written;
			// returns 0 after the buffer is freed.
			return buff.capacity() - buff.remaining();
		}
		return 0;
	}
	/**
	 * Check if write was successful (result will be valid only after
	 * callback for completed write has been handled). Note that
	 * a zero-length write can be issued just to get a callback.
	 * @return true if successful, false if not.
	 */
	public boolean wasSuccessful() {
		// A request without a buffer counts as successful, so zero-length writes and completed,
		// freed requests both report true.
		return ((buff == null) || (buff.remaining() == 0));
	}	
	/**
	 * The handler runs before the buffer is freed, so it can still read getBytesWritten() and
	 * wasSuccessful() accurately.
	 */
	public void operationComplete(WriteFuture f) {
		if (f != null) {
			f.removeListener(this);
		}
		if (our_handler != null) {
			our_handler.sessionDataWriteComplete(this);
		}
		if (buff != null) {
			buff.free();
			buff = null;
		}
	}
}
