package com.telrelia.ranger;

import com.telrelia.drivers.Session;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.SessionHandler;
import com.telrelia.drivers.SessionRead;
import com.telrelia.drivers.TCPIPServerHandler;
import com.telrelia.drivers.TCPIPServerSocket;
import com.telrelia.drivers.TCPIPSession;
import com.telrelia.drivers.readers.mantis2.MantisIIReader;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

/**
 * Up-connection port: Mantis II readers with upconnenabled=true dial in here. Each connection is
 * sent a random session key as 8 lowercase hex digits and "\r\n"; the reader answers one line
 * "<upconnrdrid>,<mac>,<response-hex>" ended by "\n" (or "\r\n"). If a reader has that ID and
 * the response passes its checkUpConnectionAuth, the session is handed to the reader
 * (upConnectionEstablished) on the processor thread; otherwise the connection is closed.
 */
public class UpConnectionListener implements TCPIPServerHandler {
    private static final Logger log = Logger.getLogger("RangerUpConnection");
    private static final SecureRandom random = new SecureRandom();

    static void start(int port) throws SessionException {
        RangerServer.listen(port, new UpConnectionListener());
    }

    public void sessionAcceptCompleted(TCPIPServerSocket svr, TCPIPSession obj) {
        obj.setSessionHandler(new Connection(obj));
    }
    public void serverBindCompleted(TCPIPServerSocket svr, boolean bound) { }
    public void serverUnbindCompleted(TCPIPServerSocket svr) { }

    /**
     * One incoming connection until its answer is checked
     */
    private static class Connection implements SessionHandler {
        private final TCPIPSession sess;
        /**
         * A fresh key for each connection. %08x prints a negative key as its two's-complement, so
         * -1 is sent as "ffffffff".
         */
        private final int sesskey = random.nextInt();
        private final StringBuilder line = new StringBuilder();
        private volatile boolean answered;
        // A disconnect can reach this handler just before the reader's replaces it: guarded by this
        private boolean closed, handed;

        Connection(TCPIPSession s) {
            sess = s;
        }
        private void disconnect() {
            try {
                sess.requestSessionDisconnect();
            } catch (SessionException sx) {
                // A failed disconnect request is only logged.
                log.debug(sx.getMessage());
            }
        }

        public void sessionStartingConnect(Session obj) { }
        public void sessionConnectCompleted(Session obj, boolean connected) {
            if (!connected)
                return;
            byte[] b = (String.format("%08x", sesskey) + "\r\n").getBytes(StandardCharsets.US_ASCII);
            try {
                sess.requestDataWrite(b, 0, b.length, null);
            } catch (SessionException sx) {
                // Without the key no valid answer can come, so the connection is dropped at once.
                disconnect();
            }
        }
        public void sessionDisconnectCompleted(Session obj) {
            synchronized (this) {
                closed = true;
                if (!handed)
                    return;
            }
            // Once handed over, the session's handler is the reader's, and the disconnect belongs
            // to it.
            obj.getSessionHandler().sessionDisconnectCompleted(obj);   // Pass on to the reader's handler
        }
        public void sessionDataRead(SessionRead sr) {
            byte[] b = sr.readBytes();
            // After the answer the reader sends nothing until the reader session, with its own
            // handler, sends its first command
            for (int i = 0; (i < b.length) && !answered; i++) {
                if (b[i] == '\n') {
                    answered = true;
                    // trim removes the "\r" of a "\r\n" ending.
                    final String l = line.toString().trim();
                    // The checks and the handover run on the processor thread. The line is copied
                    // into l first.
                    RangerProcessor.addImmediateAction(new Runnable() {
                        public void run() { handOver(l); }
                    });
                }
                else {
                    // Each byte becomes one char as it is, with no decoding.
                    line.append((char)(b[i] & 0xFF));
                }
            }
        }
        // Check the answer "<upconnrdrid>,<mac>,<response-hex>" and hand the session to its reader (processor thread)
        private void handOver(String l) {
            // The -1 limit keeps empty trailing fields. So "id,mac," has three fields and an empty
            // response, while "id,mac" has two.
            String[] f = l.split(",", -1);
            // Any field count other than three is refused as an unknown ID.
            MantisIIReader rdr = (f.length == 3) ? MantisIIReader.findReaderByUpconnectionID(f[0].trim()) : null;
            if (rdr == null) {
                log.info("Up-connection from " + sess.getRemoteAddress() + " refused: unknown ID - " + l);
                disconnect();
                return;
            }
            if (!rdr.checkUpConnectionAuth(sesskey, f[2].trim())) {
                log.info("Up-connection from " + sess.getRemoteAddress() + " refused: bad response for reader " + rdr.getID());
                disconnect();
                return;
            }
            // A connection that closed during the checks is never given to the reader.
            synchronized (this) {
                if (closed)
                    return;
            }
            rdr.upConnectionEstablished(sess, f[1].trim());
            if (sess.getSessionHandler() == this) {    // Not taken: reader not enabled
                log.info("Up-connection for reader " + rdr.getID() + " refused: reader not active");
                disconnect();
                return;
            }
            log.info("Up-connection for reader " + rdr.getID() + " from " + sess.getRemoteAddress() + ", MAC " + f[1].trim());
            // Under the lock exactly one side passes the disconnect on. Either the disconnect
            // handler sees handed, or this code sees closed. handed must only be set once the
            // reader owns the session, or the disconnect would be passed back to this same
            // handler.
            synchronized (this) {
                handed = true;
                if (!closed)
                    return;
            }
            sess.getSessionHandler().sessionDisconnectCompleted(sess);   // Closed while being handed over
        }
    }
}
