package com.telrelia.ranger;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Test helper: a data directory on free ports, saved entities, and a command port client
 */
public class TestServer {
    /**
     * The port is released on return, so another process can take it before the server binds it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }
    /** New data directory whose settings use free ports (extra settings as key, value pairs) */
    public static File newDataDir(String... settings) throws IOException {
        File dir = Files.createTempDirectory("ranger").toFile();
        writeSettings(dir, settings);
        return dir;
    }
    public static void writeSettings(File dir, String... settings) throws IOException {
        Properties p = new Properties();
        p.setProperty("commandport", Integer.toString(freePort()));
        p.setProperty("webport", Integer.toString(freePort()));
        p.setProperty("directport", Integer.toString(freePort()));
        p.setProperty("upconnport", Integer.toString(freePort()));
        // Extra pairs come after the port defaults, so they can override them. A trailing key
        // without a value is dropped.
        for (int i = 0; i + 1 < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
        // Properties.store escapes keys and values and adds a timestamp comment line.
        try (OutputStream out = new FileOutputStream(new File(dir, "ranger.properties"))) { p.store(out, null); }
    }
    public static int port(File dir, String key) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "ranger.properties"))) { p.load(in); }
        return Integer.parseInt(p.getProperty(key));
    }
    /** Saved entity: kind is groups, readers, locations, rules or users; then key, value pairs */
    public static void writeEntity(File dir, String kind, String id, String... kv) throws IOException {
        File d = new File(dir, kind);
        d.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(d, id + ".properties")), StandardCharsets.UTF_8)) {
            // Values are written as given, one key=value line each. A trailing key without a value
            // is dropped.
            for (int i = 0; i + 1 < kv.length; i += 2) w.write(kv[i] + "=" + kv[i + 1] + "\n");
        }
    }

    /** Command port client */
    public static class Client implements Closeable {
        private final Socket sock;
        private final InputStream in;
        private final Writer out;

        public Client(int port) throws IOException {
            sock = new Socket("127.0.0.1", port);
            // A missing reply fails with SocketTimeoutException after 20 s instead of hanging.
            sock.setSoTimeout(20000);
            in = sock.getInputStream();
            out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
        }
        /** Read up to and including a line that starts with one of the ends (or a prompt) */
        public String readUntil(String... ends) throws IOException {
            StringBuilder sb = new StringBuilder();
            int lineStart = 0;
            while (true) {
                int c = in.read();
                // At end of stream, whatever was read so far is returned.
                if (c < 0) return sb.toString();
                sb.append((char) c);
                String line = sb.substring(lineStart);
                for (String e : ends) {
                    // A line ends at its newline, or, for an end finishing in ": " (a prompt), as
                    // soon as the line is exactly that prompt, since prompts have no newline.
                    if (line.startsWith(e) && (c == '\n' || e.endsWith(": ") && line.equals(e))) return sb.toString();
                }
                if (c == '\n') lineStart = sb.length();
            }
        }
        public void send(String line) throws IOException {
            out.write(line + "\n");
            out.flush();
        }
        /** Run a command: its output, ending in ROK or RERROR;... */
        public String cmd(String line) throws IOException {
            send(line);
            return readUntil("ROK", "RERROR;");
        }
        /** Run a command until its output contains text (up to 20 s): that output */
        public String await(String line, String text) throws IOException, InterruptedException {
            String r = "";
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                // Each try sends the command again and waits 100 ms before the next one.
                if ((r = cmd(line)).contains(text)) return r;
            }
            throw new AssertionError(line + " never gave '" + text + "': " + r);
        }
        public String login(String user, String passwd) throws IOException {
            readUntil(CommandPort.LOGIN_PROMPT);
            send(user);
            readUntil(CommandPort.PASSWORD_PROMPT);
            send(passwd);
            return readUntil("ROK", "RERROR;");
        }
        /**
         * This consumes one byte if the server has sent one.
         */
        public boolean isClosed() throws IOException {
            return in.read() < 0;
        }
        public void close() throws IOException { sock.close(); }
    }
}
