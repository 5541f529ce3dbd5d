package com.telrelia.ranger;

import com.telrelia.drivers.Session;
import com.telrelia.drivers.SessionException;
import com.telrelia.drivers.SessionHandler;
import com.telrelia.drivers.SessionRead;
import com.telrelia.drivers.TCPIPServerHandler;
import com.telrelia.drivers.TCPIPServerSocket;
import com.telrelia.drivers.TCPIPSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Command port: each line a client sends is one command (ID, then its parameters, separated by
 * whitespace). Every command's output ends with a line "ROK" or "RERROR;<message>". Once user
 * accounts exist, a connection logs in first: user ID, then password, each on its own line.
 */
public class CommandPort implements TCPIPServerHandler {
    public static final String LOGIN_PROMPT = "login: ";
    public static final String PASSWORD_PROMPT = "password: ";
    private static final List<Connection> connections = new ArrayList<Connection>();

    CommandPort(int port) throws SessionException {
        RangerServer.listen(port, this);
    }

    public void sessionAcceptCompleted(TCPIPServerSocket svr, TCPIPSession obj) {
        Connection c = new Connection(obj);
        obj.setSessionHandler(c);
        synchronized (connections) {
            connections.add(c);
        }
    }
    public void serverBindCompleted(TCPIPServerSocket svr, boolean bound) { }
    public void serverUnbindCompleted(TCPIPServerSocket svr) { }

    /**
     * Send a status broadcast line to every connection that turned broadcasts on
     */
    static void broadcast(String line) {
        synchronized (connections) {
            for (Connection c : connections) {
                if (c.isBroadcastEnabled()) {
                    c.write(line + "\n");
                }
            }
        }
    }

    /**
     * One client connection, and its command context
     */
    private static class Connection extends AbstractCommandContext implements SessionHandler {
        private final TCPIPSession sess;
        private final StringBuilder line = new StringBuilder();
        private String login_id;
        private boolean prompted;
        private boolean terminate;

        Connection(TCPIPSession s) {
            sess = s;
        }
        void write(String str) {
            try {
                sendString(str);
            } catch (CommandException cx) {
                getLogger().debug("Write failed: " + cx.getMessage());
            }
        }
        public void sendString(String str) throws CommandException {
            byte[] b = str.getBytes(StandardCharsets.UTF_8);
            try {
                sess.requestDataWrite(b, 0, b.length, null);
            } catch (SessionException sx) {
                throw new CommandException(sx.getMessage());
            }
        }
        public void requestSessionTermination() { terminate = true; }
        public void commandCompleted(CommandException proc_err) {
            super.commandCompleted(proc_err);
            if (proc_err == null)
                write("ROK\n");
        }

        public void sessionStartingConnect(Session obj) { }
        public void sessionConnectCompleted(Session obj, boolean connected) {
            if (connected && !RangerServer.getUsers().isEmpty()) {
                prompted = true;
                write(LOGIN_PROMPT);
            }
        }
        public void sessionDisconnectCompleted(Session obj) {
            synchronized (connections) {
                connections.remove(this);
            }
        }
        public void sessionDataRead(SessionRead sr) {
            for (byte b : sr.readBytes()) {
                if ((b == '\n') || (b == '\r')) {
                    if (line.length() > 0) {
                        String l = line.toString();
                        line.setLength(0);
                        processLine(l);
                    }
                }
                else {
                    line.append((char)(b & 0xFF));
                }
            }
        }
        private void processLine(String l) {
            if ((user == null) && !RangerServer.getUsers().isEmpty()) {
                login(l.trim());
                return;
            }
            List<String> tokens = new ArrayList<String>(Arrays.asList(l.trim().split("\\s+")));
            String cmd = tokens.remove(0);
            CommandHandler h = RangerServer.findCommandHandler(cmd);
            if (h == null) {
                commandCompleted(new CommandException("Unknown command - " + cmd));
                return;
            }
            Map<String,String> parms;
            try {
                parms = h.translateCommandLine(cmd, tokens);
            } catch (CommandException cx) {
                commandCompleted(cx);
                return;
            }
            RangerServer.runCommand(this, cmd, parms);
            if (terminate) {
                try {
                    sess.requestSessionDisconnect();
                } catch (SessionException sx) {
                    getLogger().debug(sx.getMessage());
                }
            }
        }
        private void login(String l) {
            if (!prompted) {
                prompted = true;
                write("RERROR;Login required\n" + LOGIN_PROMPT);
            }
            else if (login_id == null) {
                login_id = l;
                write(PASSWORD_PROMPT);
            }
            else {
                user = RangerServer.authenticate(login_id, l);
                login_id = null;
                write((user != null) ? "ROK\n" : ("RERROR;Login failed\n" + LOGIN_PROMPT));
            }
        }
    }
}
