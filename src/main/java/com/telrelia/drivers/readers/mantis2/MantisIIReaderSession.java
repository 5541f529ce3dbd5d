package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.Session;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.SessionHandler;
import com.telrelia.drivers.SessionRead;
import com.telrelia.drivers.TCPIPSession;
import com.telrelia.ranger.RangerProcessor;
import com.telrelia.ranger.RangerServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * Session to one reader: serializes commands (one outstanding, rest queued), splits the byte
 * stream into CR/LF-terminated lines, and keeps the link alive with status pings and timed
 * reconnects. Handler callbacks are reposted through RangerProcessor actions, so the state changes
 * run there rather than on the I/O thread.
 */
public class MantisIIReaderSession {
	private static final int READ_MESSAGE_TIMEOUT = 10000; // Time in msec with no message - send status command
	private static final int RECONNECT_RETRY_PERIOD = 10000;
	private static final int DIAG_MESSAGE_PERIOD = 30000;
	private SessionFactory our_factory;
	private String readerid; // Reader ID
	private Session sess;
	private SessionStates state;
	private StringBuilder sb = new StringBuilder();
	private boolean got_msg = false;
	/**
	 * Created once and reused for every connection.
	 */
	private SessionTimeoutAction sta = new SessionTimeoutAction();
	private ReconnectAction ra = null;
	private ConcurrentLinkedQueue<CommandRequest> cmd_queue = new ConcurrentLinkedQueue<CommandRequest>();
	private CommandRequest cur_cmd;
	private ArrayList<MantisIIReaderTagMessageListener> tag_listeners; // Listeners for tag messages
	private MantisIIReaderSessionHandler our_handler; // Our session handler
	private InetSocketAddress our_ip;
	private boolean is_active;
	private boolean is_upconnect; // Is this an up-connection (reader initiates the connection)?
	private boolean is_ready; // Is reader ready?
	private boolean ping_suppress;	// If true to suppress DD pings
	
	/**
	 * Session state enumerator
	 */
	public enum SessionStates {
		Disconnected, Connecting, Connected, Disconnecting, Reconnecting;
	}

	/**
	 * Command request - wraps command and response listener
	 */
	private static class CommandRequest implements Runnable {
		private String cmdstr;
		private MantisIIReaderCommandResponseListener rsplistener;
		private ArrayList<String> rsp;
		private MantisIIReaderSession rsess;
		private static final long CMD_TIMEOUT = 5000;
		private final static int BIG_CMD_LEN = 256;	// Length of command for which extra response time is justified
		private final static long BIG_CMD_TIMEOUT_SCALE = 500;	// Number of ms added to overall timeout for padding
		private boolean m_retry;	// If we have retried
		/**
		 * Constructor
		 * @param rs - Reader Session
		 * @param listen - Listener for response completion
		 * @param cmd - Command string
		 */
		public CommandRequest(MantisIIReaderSession rs, MantisIIReaderCommandResponseListener listen, String cmd) {
			rsess = rs;
			rsplistener = listen;
			// "M" is the status command that startCommand always appends, so an explicit "M" is
			// stored as null so it is not sent twice.
			if ((cmd != null) && (cmd.equals("M") || cmd.equals("m")))
				cmdstr = null;
			else
				cmdstr = cmd;
			rsp = new ArrayList<String>();
		}
		/**
		 * Start the command
		 */
		public void startCommand() {
			boolean is_fw = false;
			boolean is_starttls = false;
			long timeout = CMD_TIMEOUT;
			if (cmdstr != null) {
				int cmdstrlen = cmdstr.length();
				if (cmdstrlen > 0) {
					sendString(cmdstr + "\r");
					if (cmdstr.startsWith(":fw,"))	// If firmware upload command
						is_fw = true;	// Set flag to suppress status request
					if (cmdstr.startsWith("STARTTLS")) { // If TLS start request
						is_starttls = true;	// Set flag to suppress status request
					}
					// Padding grows in whole 256-char steps: a 600-char command gets 5000 + 2*500
					// = 6000 ms.
					timeout += ((cmdstrlen / BIG_CMD_LEN) * BIG_CMD_TIMEOUT_SCALE);	// Add padding time
				}
			}
			// Firmware and STARTTLS commands are not followed by "M", since extra bytes on the
			// link during an upload or TLS handshake would interfere.
			if (!is_fw && !is_starttls) {
				sendString("M\r"); // Make sure to flush out all tags
			}
			// Queue up retry in case there is an issue with the reader not being sequenced properly,
			//  but only for small commands
			RangerProcessor.addDelayedAction(this, timeout);	// Use timeout-extended timeout
		}
		/**
		 * This routine will be called for each string received from the reader which is not
		 *  a tag ID string (handled elsewhere)
		 * @param rspstr - Response string
		 */
		public void handleResponseString(String rspstr) {
			if (!rsess.is_active)
				return;
			// E,7 and E,8 only end the command once some response is already held, so an early
			// error line does not cut a command off before its output.
			if (rspstr.startsWith("=,M,") || rspstr.startsWith("=,fw") || rspstr.startsWith("=,STARTTLS") || 
					((rspstr.startsWith("E,8") || rspstr.startsWith("E,7")) && (rsp.size() > 0))) {	// Is end of 'M' command or fw or TLS
				if ((cmdstr == null) || cmdstr.startsWith(":fw,")) { // If this is a "fake" command or we have a firmware command
					rsp.add(rspstr);	// Save the response
				}
				else if (cmdstr.startsWith("STARTTLS")) {	// If this is a TLS start
					rsp.add(rspstr);
					if (rspstr.startsWith("=,STARTTLS,READY")) {	// If TLS is ready
						try {
							SSLContext ctx = RangerServer.getSSLContext();	// Get the SSL context for the running server
					        if (rsess.sess instanceof TCPIPSession) {
					        	((TCPIPSession)rsess.sess).startTLS(ctx, true, null);
					        }
						} catch (SessionException sx) {
							System.err.println("Error starting TLS");
							rsess.closeSession();
						}
						// The command stays current here and its timeout stays queued; it only
						// completes through a later terminator or that timeout.
						return;	// Don't end command until we have tried to start
					}
				}
				// Now, fall through to completion and go to next (or status)
				RangerProcessor.removeDelayedAction(this);
				completeAndStartNext(true);	// Complete command and move to next
			}
			else {	// Otherwise, this is intermediate response string - simply add to response string list
				rsp.add(rspstr);
			}
		}
		/**
		 * Run routine - called when the command response times out
		 */
		public void run() {
			if (!rsess.is_active)	// If we're not on any more
				return;
			// A timeout can fire after the command has already completed and been replaced; a
			// stale run must not complete the newer command.
			if (this != rsess.cur_cmd)	// If we've already replaced
				return;	// Quietly quit
			// Only one retry, and only for short commands: a second "M" is sent to provoke the
			// terminator, then the wait restarts.
			if (!m_retry && ((cmdstr == null) || (cmdstr.length() < BIG_CMD_LEN))) {	// If first time, and a "short" command
				sendString("M\r");	// Send status command to see if we can trigger a response
				m_retry = true;	// Set flag, since we've retried (once)
				RangerProcessor.addDelayedAction(this, CMD_TIMEOUT);	// Requeue for further timeout
			}
			else {	// Else, we've retried, so use response we have
				// After the retry, whatever arrived is delivered; success means at least one line
				// was received.
				completeAndStartNext(rsp.isEmpty() ? false : true);	// Complete - not success if no data
			}
		}
		/**
		 * Complete this command and start next request
		 * @param completed - Completed or timeout?
		 */
		private void completeAndStartNext(boolean completed) {
			if (rsplistener != null) {
				rsplistener.commandResponseCallback(rsess, rsp, completed);
				// Cleared so the listener is called at most once even if completion and timeout
				// both reach this point.
				rsplistener = null;
			}
			// Queue is drained strictly in order; pseudo-tags go out only once it is empty.
			rsess.cur_cmd = rsess.cmd_queue.poll();	// Look for next command, if any
			if (rsess.cur_cmd != null) {	// If there is one, start it
				rsess.cur_cmd.startCommand();
			}
			else {	// Else, no next command - handle pseudo-tags (if any)
				rsess.handlePseudoTags();
			}
		}
		/**
		 * Send message out reader session
		 * @param st - String to send
		 */
		private void sendString(String st) {
			byte[] b = st.getBytes();
			try {
				rsess.sess.requestDataWrite(b, 0, b.length, null);
			} catch (SessionException sx) {
				rsess.our_factory.getLogger().error(rsess.readerid + ": " + sx);
			}
		}
	}
	/**
	 * Close_session - clean up and close session; the session, its listeners and its timer are
	 * kept for the reconnect that the disconnect completion schedules while active
	 */
	public void closeSession() {
		for (MantisIIReaderTagMessageListener t: tag_listeners) {	// Loop through listeners
			t.processReaderTagMessage(this,  null);	// Send close message
		}
		failCommands();
		if (sess != null) {
			Session sess2 = sess;
			try {
				state = SessionStates.Disconnecting;
				sess2.requestSessionDisconnect();
			} catch (SessionException sx) {
				our_factory.getLogger().error(readerid + ": " + sx);
				// On a failed disconnect request no completion will arrive, so it is run directly.
				handleDisconnectCompleted(sess2);	// Close it out immediately - otherwise, this session is lost
			}
		}
		if (sta != null) {
			RangerProcessor.removeDelayedAction(sta);
		}
		if (ra != null) {
			RangerProcessor.removeDelayedAction(ra);
			ra = null;
		}
	}
	/**
	 * Tell the listeners of the current and queued commands that they failed, and drop the commands
	 */
	private void failCommands() {
		if (cur_cmd != null) {	// If we have an outstanding command, complete it and release listener
			if (cur_cmd.rsplistener != null)
				cur_cmd.rsplistener.commandResponseCallback(this, cur_cmd.rsp, false);	// Tell current listener we're cancelled
			cur_cmd = null;
		}
		for (CommandRequest r : cmd_queue) {	// Loop through queued commands
			if (r.rsplistener != null)
				r.rsplistener.commandResponseCallback(this, r.rsp, false);	// Inform listener
		}
		cmd_queue.clear();
	}
	/**
	 * Our session handler
	 */
	private class OurSessionHandler implements SessionHandler {
		@Override
		/**
		 * Session connect completed handler
		 */
		public void sessionConnectCompleted(final Session s, final boolean is_connected) {
			RangerProcessor.addImmediateAction(new Runnable() {
				public void run() { handleConnectCompleted(s, is_connected); } });
		}

		@Override
		/**
		 * Session disconnect completed handler
		 */
		public void sessionDisconnectCompleted(final Session s) {
			RangerProcessor.addImmediateAction(new Runnable() {
				public void run() { handleDisconnectCompleted(s); } });
		}

		@Override
		/**
		 * Session data read
		 */
		public void sessionDataRead(SessionRead sdr) {
			final byte[] b = sdr.readBytes();
			RangerProcessor.addImmediateAction(new Runnable() {
				public void run() { handleDataRead(b); } });
		}

		@Override
		public void sessionStartingConnect(final Session s) {
			RangerProcessor.addImmediateAction(new Runnable() {
				public void run() { handleStartingConnect(s); } });
			
		}

	}
	/**
	 * Handle session connect completed message
	 */
	private void handleConnectCompleted(Session s, boolean is_connected) {
		if (is_connected) {
			state = SessionStates.Connected;
		}
		else {
			state = SessionStates.Disconnected;
		}
		if (our_handler != null) {
			our_handler.readerSessionConnectCompleted(this, is_connected);
		}
		if (!is_connected) {	// If we failed to connect
			ra = new ReconnectAction();
			// Failed connects retry every RECONNECT_RETRY_PERIOD until one succeeds or the session
			// goes inactive.
			RangerProcessor.addDelayedAction(ra, RECONNECT_RETRY_PERIOD);
		}
		else {
			got_msg = false;
			// The first liveness check comes after RECONNECT_RETRY_PERIOD, then every
			// READ_MESSAGE_TIMEOUT.
			RangerProcessor.addDelayedAction(sta, RECONNECT_RETRY_PERIOD);
		}
	}
	/**
	 * Handle connection disconnect completed
	 * @param s - Session
	 */
	private void handleDisconnectCompleted(Session s) {
		state = SessionStates.Disconnected;
		failCommands();
		if (ra != null) {
			RangerProcessor.removeDelayedAction(ra);
			ra = null;
		}
		if (sta != null)
			RangerProcessor.removeDelayedAction(sta);
		if (our_handler != null) {
			our_handler.readerSessionDisconnectCompleted(this);
		}
		// Up-connect readers dial in themselves, so no reconnect is scheduled for them.
		if (is_active && !is_upconnect) {	// If we're still active, and not an "on-connect" device
			ra = new ReconnectAction();
			RangerProcessor.addDelayedAction(ra, RECONNECT_RETRY_PERIOD);	// Requeue for auto reconnect
		}
	}
	/**
	 * Handle data read from reader
	 * @param b - data read
	 */
	private void handleDataRead(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			// Bytes are cast directly to char, so only single-byte text is handled as expected.
			char c = (char)b[i];
			if ((c == '\r') || (c == '\n')) { // If end of write
				if (sb.length() > 0) {	// If we have a string to process
					char firstchar = sb.charAt(0);	// Get first character
					// Lines starting H, M or L, or "=,sdata,", are tag data and go to listeners,
					// never to the current command.
					boolean istagmsg = ((firstchar == 'H') || (firstchar == 'M') || (firstchar == 'L') ||
							((firstchar == '=') && (sb.indexOf("=,sdata,") == 0)));
					if (!istagmsg) {	// If not a tag message
						boolean is_gps = (firstchar == 'P');
						 if (is_gps) {
							broadcastGPSMsg(sb);
						}
						else { 
							if (cur_cmd != null) {
								cur_cmd.handleResponseString(sb.toString());
							}
							// Only non-tag, non-GPS lines count as proof of life for the ping
							// logic.
							got_msg = true;
						}
					}
					else {	// Else, if it is a tag message
						broadcastTagMsg(sb);
					}
					// The same builder is passed to listeners and then cleared, so listeners must
					// copy it if they keep it.
					sb.setLength(0);
				}
			}
			else {
				sb.append(c);
			}
		}
	}
	/**
	 * Handler for starting a connection
	 * @param s
	 */
	private void handleStartingConnect(Session s) {
		state = SessionStates.Connecting;
		if (our_handler != null) {
			our_handler.readerSessionStartingConnect(this);
		}
		
	}
	/**
	 * Transmit message to all listeners
	 * @param msg
	 */
	private void broadcastTagMsg(StringBuilder msg) {
		for (MantisIIReaderTagMessageListener tl : tag_listeners) {
			tl.processReaderTagMessage(this, msg);
		}
	}
	/**
	 * Transmit message to all listeners
	 * @param msg
	 */
	private void broadcastGPSMsg(StringBuilder msg) {
		for (MantisIIReaderTagMessageListener tl : tag_listeners) {
			tl.processReaderGPSMessage(this, msg);
		}
	}
	/**
	 * Enqueue command to reader
	 * @param cmd - Command string (if null or empty, only the status command is sent)
	 * @param rsp - Callback for command response
	 */
	public void enqueueCommand(String cmd, MantisIIReaderCommandResponseListener rsp) {
		// Rejected requests still get a callback, an empty list with completed=false.
		if (state != SessionStates.Connected) {	// If session not connected, reject these requests
			System.out.println("enqueueCommand while not connected : " + cmd);
			if (rsp != null)
				rsp.commandResponseCallback(this, new ArrayList<String>(), false);
			return;
		}
		CommandRequest cr = new CommandRequest(this, rsp, cmd);
		// Only one command is outstanding at a time; completeAndStartNext starts the queued ones.
		if (cur_cmd == null) {
			cur_cmd = cr;
			cur_cmd.startCommand();
		}
		else {
			cmd_queue.add(cr);
		}
	}
	/**
	 * Reconnect action
	 */
	private class ReconnectAction implements Runnable {
		public void run() {
			// Cleared first so a failed connect below can schedule a fresh ReconnectAction.
			ra = null;
			if (is_active && !is_upconnect) {
				try {
					state = SessionStates.Reconnecting;
					sess.requestSessionConnect();	// Request reconnect
				} catch (SessionException sx) {
					our_factory.getLogger().error(readerid + ": " + sx);
					handleConnectCompleted(sess, false);
				}
			}
		}
	}
	/**
	 * Session timeout action
	 */
	private class SessionTimeoutAction implements Runnable, MantisIIReaderCommandResponseListener {
		private boolean sent_ping;
		/**
		 * Counts ms of timer runs; a DD diagnostic is sent once it reaches DIAG_MESSAGE_PERIOD,
		 * roughly every third 10 s tick.
		 */
		private int diag_timer = 0; // Filtering timer for diag messages
		private int ping_to_cnt = 0; // Timeout count
		private static final int PING_TO_CNT_MAX = 3;
		public void run() {
			if (!is_active)	// Lost active status
				return;
			// Before the reader is ready, only the timer keeps running; no pings or diags are
			// sent.
			if (!is_ready) {	// If not ready yet
				RangerProcessor.addDelayedAction(this, RECONNECT_RETRY_PERIOD);
				return;
			}
			if (diag_timer >= DIAG_MESSAGE_PERIOD) {	// If time for a diag message
				diag_timer -= DIAG_MESSAGE_PERIOD;
				if (!ping_suppress) {
					enqueueCommand("DD", this);	// Send a channel diagnostic command
					handlePseudoTags();
				}
			}
			if (got_msg) { 	// If we got a message from reader
				got_msg = false;
				sent_ping = false;
				RangerProcessor.addDelayedAction(this, READ_MESSAGE_TIMEOUT);
				diag_timer += READ_MESSAGE_TIMEOUT;
			}
			else if (!sent_ping) { 	// If no message, and haven't sent status message
				if (!ping_suppress) {
					enqueueCommand("", null);	// Send status message
					sent_ping = true;
				}
				ping_to_cnt = 0;
				RangerProcessor.addDelayedAction(this, READ_MESSAGE_TIMEOUT);
				diag_timer += READ_MESSAGE_TIMEOUT;
			}
			else {	// Else, if last command we sent for status
				// After a ping goes unanswered, three more 10 s periods are allowed, so about 40 s
				// in all, before the link is dropped.
				if (ping_to_cnt < PING_TO_CNT_MAX) {	// If we haven't reached timeout max
					ping_to_cnt++;
					RangerProcessor.addDelayedAction(this, READ_MESSAGE_TIMEOUT);
					diag_timer += READ_MESSAGE_TIMEOUT;
				}
				else {	// If we've reached the max timeout - close the connection
					try {
						sess.requestSessionDisconnect();
						diag_timer = 0; // Reset diag timer
						
					} catch (SessionException sx) {
						our_factory.getLogger().error(readerid + ": " + sx);
						handleDisconnectCompleted(sess);
					}
					// We will request the disconnect complete, so we don't need to queue up an action here.
					sent_ping = false;
					got_msg = false;
					ping_to_cnt = 0;
				}
			}
		}
		public void commandResponseCallback(MantisIIReaderSession sess, List<String> rsp, boolean completed) {
			if (!completed) {
				return;
			}
			if (rsp.size() < 1) {
				return;
			}
			// Diag response example "DD,210,63,78,151,176,3993,5000,AE": noise -210/-63, mps
			// {78,151}, tag DB floor(100*176/3993)=4%.
			String[] vs = rsp.get(0).split(",");
			int[] mps = null;
			int tagdbpct = -1;
			if ((vs.length >= 5) && vs[0].startsWith("DD")) {
				mps = new int[2];
				try {
					mps[0] = Integer.parseInt(vs[3]);
					mps[1] = Integer.parseInt(vs[4]);
				} catch (NumberFormatException nfx) {
					mps = null;
				}
			}
			//DD,210,63,78,151,176,3993,5000,AE
			if ((vs.length >= 7) && vs[0].startsWith("DD")) {
				try {
					int curnum = Integer.parseInt(vs[5]);
					int maxnum = Integer.parseInt(vs[6]);
					// A zero maxnum gives an infinite or NaN double whose int cast is not a valid
					// percentage.
					tagdbpct = (int) Math.floor(100.0*curnum/maxnum);
				} catch (NumberFormatException nfx) {
					tagdbpct = -1;
				}
			}
			// Any response starting with "D" with at least 3 fields reports noise; mps and
			// tagdbpct stay null/-1 if absent.
			if ((vs.length >= 3) && vs[0].startsWith("D")) {
				try {
					int[] noise = new int[2];
					noise[0] = -Integer.parseInt(vs[1]);
					noise[1] = -Integer.parseInt(vs[2]);
					if (our_handler != null)
						our_handler.readerSesssionChannelDiag(sess, noise, mps, tagdbpct);
				} catch (NumberFormatException nfx) {
				}
			}
		}
	}
	/**
	 * Default constructor
	 */
	public MantisIIReaderSession() {
		state = SessionStates.Disconnected;
		tag_listeners = new ArrayList<MantisIIReaderTagMessageListener>();
		our_factory = null;
		ping_suppress = false;
	}
	/**
	 * Set session factory
	 * @param sf
	 */
	public void setSessionFactory(SessionFactory sf) {
		our_factory = sf;
	}
	/**
	 * Get session factory
	 * @return session factory
	 */
	public SessionFactory getSessionFactory() {
		return our_factory;
	}
	/**
	 * Setup reader connection - set IP address of reader
	 * @param ip - Reader IP address
	 */
	public void setIPAddress(InetSocketAddress ip) {
		our_ip = ip;
		if (sess != null) {
			if (sess instanceof TCPIPSession)
				((TCPIPSession)sess).setIPAddress(our_ip);
		}
	}
	/**
	 * Get IP address for reader
	 * @return reader IP address
	 */
	public InetSocketAddress getIPAddress() {
		return our_ip;
	}
	/**
	 * Get remote end-point IP address for reader
	 * @return reader IP address
	 */
	public InetAddress getRemoteAddress() {
		if (sess != null) {	// If primary session
			if (sess instanceof TCPIPSession)	// If TCP IP session
				return ((TCPIPSession)sess).getRemoteAddress();	// Get current (may be different than configured)
		}
		return null;
	}
	/**
	 * Set reader ID for reader
	 * @param id - reader ID
	 */
	public void setReaderID(String id) {
		readerid = id;
	}
	/**
	 * Get reader ID for reader
	 * @return reader ID
	 */
	public String getReaderID() {
		return readerid;
	}
	/**
	 * Set ready flag
	 * @param rdy - Is reader ready?
	 */
	void setToReady(boolean rdy) {
		is_ready = rdy;
	}
	/**
	 * Initialize the session object for operations
	 * @throws BadParameterException
	 * @throws SessionException 
	 */
	public void init() throws BadParameterException, SessionException {
		// The IP is required only when this side connects; up-connect sessions receive theirs from
		// the reader.
		if ((our_ip == null) && !is_upconnect) {
			throw new BadParameterException("Missing IP address");
		}
		if (our_factory == null) {
			throw new BadParameterException("Missing Session Factory");
		}
		if (readerid == null) {
			throw new BadParameterException("Missing Reader ID");
		}
		SessionHandler our_hand = new OurSessionHandler();	// Allocate handler for this
		try {
			TCPIPSession tcpsess = our_factory.createTCPIPSession();	// Create a session
			// For up-connect the placeholder session gets no handler; upConnectionEstablished
			// swaps in the real one.
			if (!is_upconnect) {	// If we're the TCP connector
				tcpsess.setIPAddress(our_ip);
				tcpsess.setSessionHandler(our_hand);
			}
			sess = tcpsess;	// Put new session in place
		} catch (SessionException sx) {
			throw sx;
		}
	}
	/**
	 * Cleanup and tear-down session
	 */
	public void cleanup() {
		is_active = false;
		/* Make sure command queue is reset, sending default responses */
		if ((cur_cmd != null) && (cur_cmd.rsplistener != null)) {
			cur_cmd.rsplistener.commandResponseCallback(this,  cur_cmd.rsp, false);
		}
		CommandRequest r;
		while ((r = cmd_queue.poll()) != null) {
			if (r.rsplistener != null) {	// If there is a response listener, complete it
				r.rsplistener.commandResponseCallback(this, r.rsp, false);
			}
		}
		if (sess != null) {
			// The handler is detached first so the disconnect completion does not reach this
			// session after teardown.
			sess.setSessionHandler(null);
			try {
				sess.requestSessionDisconnect();
			} catch (SessionException sx) {
				handleDisconnectCompleted(sess);	// Simulate completion
			}
			sess = null;
		}
		tag_listeners.clear();
		our_handler = null;
	}
	/**
	 * Add a tag message listener
	 * @param listen - Listener for tag messages
	 */
	public void addTagListener(MantisIIReaderTagMessageListener listen) {
		tag_listeners.add(listen);
	}
	/**
	 * Remove a tag message listener
	 * @param listen - Listener for tag messages
	 */
	public void removeTagListener(MantisIIReaderTagMessageListener listen) {
		tag_listeners.remove(listen);
	}
	/**
	 * Set active status
	 * @param active - Enabled?
	 * @throws SessionException 
	 */
	public void setActive(boolean active) throws SessionException {
		// Repeated calls with the same value do nothing, so no duplicate connect or disconnect is
		// issued.
		if (is_active == active)
			return;
		if (active) {
			if (!is_upconnect)
				sess.requestSessionConnect();	// Initiate the connection
		}
		else {
			sess.requestSessionDisconnect();	// Disconnect session
		}
		is_active = active;
	}
	/**
	 * Get active status
	 * @return session active?
	 */
	public boolean getActive() {
		return is_active;
	}
	/**
	 * Get encrypted status
	 * @return session is encrypted?
	 */
	public boolean getEncrypted() {
		if ((sess != null) && sess.isValid()) {
			if (sess instanceof TCPIPSession) {
				return ((TCPIPSession) sess).getTLSStarted(); 
			}
		}
		return false;
	}
	/**
	 * Set up-connection status
	 * @param upconn - Is up connection?
	 */
	public void setUpConnection(boolean upconn) {
		if (is_upconnect != upconn) {
			is_upconnect = upconn;
			// Switching from up-connect to connect mode while active starts dialing immediately.
			if (is_active && !upconn) {	// If active, and going to connect mode
				try {
					sess.requestSessionConnect();
				} catch (SessionException sx) {
					handleConnectCompleted(sess, false);	// Fake the completion if we get an error
				}
			}
		}
	}
	/**
	 * Get up-connection status
	 * @return is up connection?
	 */
	public boolean getUpConnection() {
		return is_upconnect;
	}
	/**
	 * Notification of up-connection established
	 * @param s - A new session, which has been connected
	 */
	void upConnectionEstablished(Session s) {
		if (is_upconnect) {	// If we're getting a raw connection
			if (sess != null) {	// If there is a current session
				// The old session's handler is detached before it closes so its late events are
				// ignored.
				sess.setSessionHandler(null);
				try {
					sess.requestSessionDisconnect();
				} catch (SessionException sx) {
					handleDisconnectCompleted(sess);
				}
				sess = null;
			}
			sess = s;
			sess.setSessionHandler(new OurSessionHandler());
			// Replays the starting and completed connect events so state and handler match a
			// normal outgoing connect.
			handleStartingConnect(sess);
			handleConnectCompleted(sess, true);
		}
	}
	/**
	 * Get current state
	 * @return state
	 */
	public SessionStates getState() {
		return state;
	}
	/**
	 * Set the reader session handler
	 * @param sh - Session handler for reader
	 */
	public void setReaderSessionHandler(MantisIIReaderSessionHandler sh) {
		our_handler = sh;	// Save the handler;
	}
	/**
	 * Get the reader session handler
	 * @return session handler (null if not set)
	 */
	public MantisIIReaderSessionHandler getReaderSessionHandler() {
		return our_handler;	// Return the handler
	}
	/**
	 * Get logger for manager for session
	 * @return logger
	 */
	public Logger getLogger() {
		return our_factory.getLogger();
	}
	/**
	 * Force a disconnect (in the middle of a connect) on purpose
	 * @throws SessionException 
	 */
	public void forceDisconnect() throws SessionException {
		if (is_active && ((state == SessionStates.Connecting) || (state == SessionStates.Connected))) {
			sess.requestSessionDisconnect();
		}
	}
	/**
	 * Handle pseudo tags, if any
	 */
	private void handlePseudoTags() {
		String pseudogc = MantisIITagGroup.getPseudoTagGroupCode();
		if (pseudogc != null) {
			StringBuilder sb = new StringBuilder();
			// Synthetic tag line with a placeholder non-zero tag ID (the pseudo group forces it to -1)
			// and the configured group code, sent only when the command queue goes idle.
			sb.append("H,00000001,G").append(pseudogc).append(",P000,A40,B40");
			broadcastTagMsg(sb);
		}
	}
	/**
	 * Set flag to suppress diag pings
	 * @param do_suppress
	 */
	void setDiagPingSuppress(boolean do_suppress) {
		ping_suppress = do_suppress;
	}
}
