/*
 * Serves the server's commands over HTTP through an embedded Jetty server, and builds a snapshot
 * of current entity state as creation events. Each request goes through runRequest, which checks
 * Basic login when user accounts exist and splits the path at its last dot into a command name and
 * an output format. It then passes the first value of each request parameter to
 * RangerServer.runCommand through a per-request WebContext. That context buffers the command's
 * output and records its completion error, so the status code is chosen only after the command
 * returns. getInitUpdateEvents separately walks the entity directory and wraps each entity's
 * published state in a CREATE event.
 */
package com.telrelia.ranger;

import com.telrelia.drivers.locationrules.Location;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.readers.GPS;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagGroup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Web command interface: GET or POST /&lt;command-id&gt;.&lt;ext&gt; runs that command with the
 * request parameters as its arguments (each handler's web syntax). The extension (json, xml or txt)
 * selects the output syntax. A failed command answers 400 with its "RERROR;&lt;message&gt;" text,
 * an unknown command 404. Once user accounts exist, requests log in with HTTP Basic.
 */
public class ServletCommandInterface extends HttpServlet {
    private static final String REALM = "Ranger";
    /**
     * Holds the Jetty instance of the latest start call; each call replaces it.
     */
    private static Server server;

    /**
     * Start the web server on a port
     */
    static void start(int port) throws Exception {
        server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler();
        // One servlet instance is mapped to every path and serves all requests, so per-request
        // state lives in WebContext rather than in servlet fields.
        handler.addServlet(new ServletHolder(new ServletCommandInterface()), "/*");
        server.setHandler(handler);
        server.start();
    }

    /**
     * Command context of one request: output is buffered until the command completes
     */
    private static class WebContext extends AbstractCommandContext {
        private final StringBuilder out = new StringBuilder();
        private String ctype;
        /**
         * Stays null on success; commandCompleted sets it when the command fails.
         */
        private CommandException err;

        WebContext(CommandContext.OutputSyntax syn, RangerServer.User u) {
            syntax = syn;
            user = u;
        }
        public void sendString(String str) { out.append(str); }
        public void setContentType(String ctxt_type) { ctype = ctxt_type; }
        public boolean useWebSyntax() { return true; }
        /**
         * runRequest reads err and out right after runCommand returns, so whatever is recorded by
         * then decides the reply.
         */
        public void commandCompleted(CommandException proc_err) { err = proc_err; }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        runRequest(req, resp);
    }
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        runRequest(req, resp);
    }

    private void runRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RangerServer.User user = null;
        // Login is enforced only when at least one user is registered; otherwise user stays null
        // and the request runs without authentication.
        if (!RangerServer.getUsers().isEmpty()) {
            user = authenticate(req.getHeader("Authorization"));
            if (user == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\", charset=\"UTF-8\"");
                sendText(resp, HttpServletResponse.SC_UNAUTHORIZED, "text/plain", "RERROR;Login required\n");
                return;
            }
        }
        // Example: path "/status.json" gives cmd "status" and ext "json". Because the split is at
        // the last dot, "/a.b.xml" gives cmd "a.b". A path with no dot gives ext "", which falls
        // through to 404.
        String name = (req.getPathInfo() != null) ? req.getPathInfo().substring(1) : "";
        int dot = name.lastIndexOf('.');
        String cmd = (dot >= 0) ? name.substring(0, dot) : name;
        String ext = (dot >= 0) ? name.substring(dot + 1) : "";
        WebContext ctx;
        if (ext.equals("json")) {
            ctx = new WebContext(CommandContext.OutputSyntax.JSON, user);
            ctx.setContentType("application/json");
        }
        else if (ext.equals("xml")) {
            ctx = new WebContext(CommandContext.OutputSyntax.XML, user);
            ctx.setContentType("application/xml");
        }
        else if (ext.equals("txt")) {
            ctx = new WebContext(CommandContext.OutputSyntax.TEXT, user);
            ctx.setContentType("text/plain");
        }
        else {
            ctx = null;
        }
        // An unsupported extension and an unknown command both answer 404.
        if ((ctx == null) || (RangerServer.findCommandHandler(cmd) == null)) {
            sendText(resp, HttpServletResponse.SC_NOT_FOUND, "text/plain", "RERROR;Unknown command - " + name + "\n");
            return;
        }
        // The encoding must be set before getParameterMap is first read, or the parameters may
        // already be decoded with the container's default charset.
        req.setCharacterEncoding("UTF-8");
        Map<String,String> parms = new HashMap<String,String>();
        for (Map.Entry<String,String[]> ent : req.getParameterMap().entrySet()) {
            // A repeated parameter keeps only its first value: ?id=a&id=b passes id=a.
            parms.put(ent.getKey(), ent.getValue()[0]);
        }
        RangerServer.runCommand(ctx, cmd, parms);
        // An error takes priority, and any output already buffered is dropped.
        if (ctx.err != null) {
            sendText(resp, HttpServletResponse.SC_BAD_REQUEST, "text/plain", "RERROR;" + ctx.err.getMessage() + "\n");
        }
        else if (ctx.out.length() == 0) {
            // Success with no output answers 204 with no body and no content type.
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
        else {
            sendText(resp, HttpServletResponse.SC_OK, ctx.ctype, ctx.out.toString());
        }
    }
    // User of a Basic Authorization header, or null
    private static RangerServer.User authenticate(String auth) {
        // The scheme match ignores case, so "basic ..." is accepted too.
        if ((auth == null) || !auth.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String cred;
        try {
            cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException iax) {
            return null;
        }
        int colon = cred.indexOf(':');
        // The credentials split at the first colon, so the password may contain colons: "op:a:b"
        // gives user "op" and password "a:b".
        return (colon < 0) ? null : RangerServer.authenticate(cred.substring(0, colon), cred.substring(colon + 1));
    }
    private static void sendText(HttpServletResponse resp, int status, String ctype, String body) throws IOException {
        // Content-Length is the UTF-8 byte count, not the character count; "é" counts as 2.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        resp.setStatus(status);
        resp.setContentType(ctype + "; charset=UTF-8");
        resp.setContentLength(b.length);
        resp.getOutputStream().write(b);
    }

    /**
     * Current state as CREATE events, all stamped now: readers (attributes and status), tag groups,
     * locations, rules, GPSs and tags (attributes and links). Runs on the caller's thread, which
     * should be the processor thread.
     */
    static LinkedList<UpdateEvent> getInitUpdateEvents() {
        // One timestamp is shared by every event in the snapshot.
        long now = System.currentTimeMillis();
        LinkedList<UpdateEvent> lst = new LinkedList<UpdateEvent>();
        // Each loop walks a copy, so the directory's own collection is not traversed directly.
        for (Reader rdr : new ArrayList<Reader>(ReaderEntityDirectory.getReaders())) {
            lst.add(initEvent(now, "reader", rdr.getID(), EventPublisher.readerState(rdr)));
        }
        // The group list is reused for the final tag loop. Tags therefore come after every other
        // entity type, and only tags of groups in this snapshot are listed.
        ArrayList<TagGroup> grps = new ArrayList<TagGroup>(ReaderEntityDirectory.getTagGroups());
        for (TagGroup grp : grps) {
            lst.add(initEvent(now, "group", grp.getID(), EventPublisher.groupState(grp)));
        }
        for (Location loc : new ArrayList<Location>(ReaderEntityDirectory.getLocations())) {
            lst.add(initEvent(now, "location", loc.getID(), EventPublisher.locationState(loc)));
        }
        for (LocationRule rule : new ArrayList<LocationRule>(ReaderEntityDirectory.getLocationRules())) {
            lst.add(initEvent(now, "rule", rule.getID(), EventPublisher.ruleState(rule)));
        }
        for (GPS gps : new ArrayList<GPS>(ReaderEntityDirectory.getGPSs())) {
            lst.add(initEvent(now, "gps", gps.getID(), EventPublisher.gpsState(gps)));
        }
        for (TagGroup grp : grps) {
            for (Tag t : grp.getTags().values()) {
                lst.add(initEvent(now, "tag", t.getTagGUID(), EventPublisher.tagState(t)));
            }
        }
        return lst;
    }
    private static UpdateEvent initEvent(long ts, String objtype, String objid, Map<String,Object> attribs) {
        // The same state map is passed for both of createEvent's map arguments.
        return EventPublisher.createEvent(ts, EventType.CREATE, objtype, objid, attribs, attribs);
    }
}
