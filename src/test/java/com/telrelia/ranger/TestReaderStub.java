package com.telrelia.ranger;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the reader stand-in (stubs/MantisReaderStub.java) in its own process; what it
 * prints is kept, and lines given to send() go to its standard input
 */
public class TestReaderStub implements Closeable {
    private final Process proc;
    private final Writer in;
    private final List<String> output = new ArrayList<String>();
    public final int port;

    public TestReaderStub(String... options) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "stubs/MantisReaderStub.java"));
        cmd.addAll(Arrays.asList(options));
        if (!cmd.contains("--port") && !cmd.contains("--dial")) cmd.addAll(Arrays.asList("--port", "0"));
        // Standard error is merged in, so its lines can be waited for too.
        proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        in = new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8);
        final BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
        Thread t = new Thread() {
            public void run() {
                try {
                    String l;
                    while ((l = out.readLine()) != null) {
                        synchronized (output) { output.add(l); output.notifyAll(); }
                    }
                } catch (IOException iox) { }
            }
        };
        // A daemon thread, so the reading thread never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        // In dial mode nothing is printed about listening, and port is 0.
        String l = cmd.contains("--dial") ? "0" : waitFor("listening ");
        // The port is the last word of the "listening " line.
        port = Integer.parseInt(l.substring(l.lastIndexOf(' ') + 1));
    }
    /** Wait (up to 60 s) for a printed line containing text, after those already matched */
    public String waitFor(String text) throws InterruptedException {
        return waitFor(text, 60000);
    }
    /**
     * Index of the first line not yet checked. It is shared by all waits, so a line matches at
     * most once and each wait only sees lines after the last match.
     */
    private int checked;
    public String waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (output) {
            while (true) {
                for (; checked < output.size(); checked++) {
                    if (output.get(checked).contains(text)) return output.get(checked++);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("stand-in never printed '" + text + "': " + output);
                // Woken by the reading thread's notifyAll, or when the time left runs out.
                output.wait(left);
            }
        }
    }
    /** Give the stand-in a line to send to the server (once initialised) */
    public void send(String line) throws IOException {
        in.write(line + "\n");
        in.flush();
    }
    public void close() {
        proc.destroy();
    }
}
