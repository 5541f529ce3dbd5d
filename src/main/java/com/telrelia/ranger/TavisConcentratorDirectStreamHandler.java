/*
 * Broadcasts each tag read as one comma-separated text line to every TCP client connected to the
 * direct-stream port. start registers a single handler with RangerServer.listen. Each accepted
 * session gets that handler and joins a shared static list, and it leaves the list when it reports
 * its disconnect. postMessage builds the line once, encodes it as UTF-8 and writes the same bytes
 * to every listed session while holding the list's lock, so accepts and disconnects wait for a
 * broadcast to finish. Bytes that clients send are read and dropped.
 */
package com.telrelia.ranger;

import com.telrelia.drivers.Session;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.SessionHandler;
import com.telrelia.drivers.SessionRead;
import com.telrelia.drivers.TCPIPServerHandler;
import com.telrelia.drivers.TCPIPServerSocket;
import com.telrelia.drivers.TCPIPSession;
import com.telrelia.drivers.readers.mantis2.MantisIIReader;
import com.telrelia.drivers.readers.mantis2.MantisIITag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Direct stream of raw tag reads: every connection on the direct-stream port gets one line per
 * read, "<reader-id>,<tag-guid>,<ssi-A>,<ssi-B>,<payload>" (an empty field when not reported)
 */
public class TavisConcentratorDirectStreamHandler implements TCPIPServerHandler, SessionHandler {
    /**
     * Shared by every handler instance and every thread that calls postMessage, so each access is
     * synchronized on the list itself.
     */
    private static final ArrayList<Session> sessions = new ArrayList<Session>();

    static void start(int port) throws SessionException {
        RangerServer.listen(port, new TavisConcentratorDirectStreamHandler());
    }

    /**
     * Post one tag read to the direct stream
     */
    public static void postMessage(MantisIIReader rdr, MantisIITag tag, int[] ssi, int ssis, boolean is_lost, int payload, Object[] oldvals) {
        StringBuilder sb = new StringBuilder();
        sb.append(rdr.getID()).append(',').append(tag.getTagGUID());
        // One field per ssi entry, in array order; Integer.MIN_VALUE leaves the field empty, so
        // {-60, MIN_VALUE} gives ",-60,".
        for (int s : ssi) {
            sb.append(',');
            if (s != Integer.MIN_VALUE) sb.append(s);
        }
        sb.append(',');
        // A negative payload gives an empty last field, so "R1,TAG,-60,\n" is a read without
        // payload.
        if (payload >= 0) sb.append(payload);
        byte[] b = sb.append('\n').toString().getBytes(StandardCharsets.UTF_8);
        synchronized (sessions) {
            for (Session s : sessions) {
                try {
                    // A failed write is logged at debug level and the loop goes on; the session
                    // stays listed until its disconnect callback removes it.
                    s.requestDataWrite(b, 0, b.length, null);
                } catch (SessionException sx) {
                    s.getSessionFactory().getLogger().debug(sx.getMessage());
                }
            }
        }
    }

    public void sessionAcceptCompleted(TCPIPServerSocket svr, TCPIPSession obj) {
        // The handler is set before the session is listed, so its later disconnect reaches
        // sessionDisconnectCompleted and removes it.
        obj.setSessionHandler(this);
        synchronized (sessions) {
            sessions.add(obj);
        }
    }
    public void serverBindCompleted(TCPIPServerSocket svr, boolean bound) { }
    public void serverUnbindCompleted(TCPIPServerSocket svr) { }

    public void sessionStartingConnect(Session obj) { }
    public void sessionConnectCompleted(Session obj, boolean connected) { }
    public void sessionDisconnectCompleted(Session obj) {
        synchronized (sessions) {
            sessions.remove(obj);
        }
    }
    public void sessionDataRead(SessionRead sr) {
        // Reading drains whatever the client sent; the bytes are dropped.
        sr.readBytes();
    }
}
