/*
 * Exercises readers that connect in to the server's up-connection port instead of being reached at
 * a host and port. Setup writes two M200 readers, each with its own dial-in ID and password, then
 * activates both. One test dials in with a TestReaderStub and checks the reader's status, its
 * recorded MAC and a tag report. The other checks that a wrong password or an unknown ID ends the
 * connection.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.mantis2.MantisIIReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Readers that dial in on the up-connection port
 */
public class UpConnectionTest {
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = TestServer.newDataDir();
        TestServer.writeEntity(dir, "groups", "grp1", "type", "mantis00A", "groupcode", "ABCDEF");
        // Neither reader has a hostname or port; each is reached only when a stub dials in with
        // the matching upconnrdrid and upconnpwd.
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M200", "groups", "grp1",
            "upconnenabled", "true", "upconnrdrid", "dial1", "upconnpwd", "secret1");
        TestServer.writeEntity(dir, "readers", "rdr2", "type", "M200", "groups", "grp1",
            "upconnenabled", "true", "upconnrdrid", "dial2", "upconnpwd", "secret2");
        RangerServer.start(dir);
        // Set to two just before rdr1 and rdr2 are both activated.
        ReaderEntityDirectory.setActiveReaderLimit(2);
        try (TestServer.Client c = client()) {
            assertEquals("ROK\n", c.cmd("readeractivate rdr1"));
            assertEquals("ROK\n", c.cmd("readeractivate rdr2"));
        }
    }
    private static TestServer.Client client() throws Exception {
        return new TestServer.Client(TestServer.port(dir, "commandport"));
    }
    private static String dialAddress() throws Exception {
        return "127.0.0.1:" + TestServer.port(dir, "upconnport");
    }
    // Run a command until its output contains text (up to 30 s)
    private static String poll(TestServer.Client c, String cmd, String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String out;
        // The command runs before the time check, so it always runs at least once; unlike
        // Client.await this never throws and returns the last output, leaving the caller to
        // assert.
        while (!(out = c.cmd(cmd)).contains(text) && (System.currentTimeMillis() < end)) {
            Thread.sleep(200);
        }
        return out;
    }

    @Test
    public void dialInReaderComesOnlineAndReportsTags() throws Exception {
        // In --dial mode the stub connects to the up-connection port itself; its ID, password and
        // MAC must match rdr1's settings and the MAC assertion below.
        try (TestReaderStub stub = new TestReaderStub("--dial", dialAddress(), "--upconnid", "dial1",
                "--upconnpwd", "secret1", "--mac", "00:11:22:33:44:55");
             TestServer.Client c = client()) {
            stub.waitFor("initialised");
            assertTrue(poll(c, "readerget rdr1 status", "ACTIVE").contains("status=ACTIVE"));
            final String[] mac = new String[1];
            // The reader is read inside runActionNow, and the one-element array carries the value
            // out of the anonymous class, which can only capture final locals.
            RangerProcessor.runActionNow(new Runnable() {
                public void run() { mac[0] = ((MantisIIReader)ReaderEntityDirectory.findReader("rdr1")).getLastUpConnectionMAC(); }
            });
            assertEquals("00:11:22:33:44:55", mac[0]);
            stub.send("H,12345678,GABCDEF,P2,A60");
            // cmd returns on either ROK or RERROR, so polling for ROK waits until tagprint knows
            // the tag.
            String out = poll(c, "tagprint ABCDEF12345678", "ROK");
            assertTrue(out, out.contains("ABCDEF12345678") && out.endsWith("ROK\n"));
        }
    }

    @Test
    public void wrongPasswordOrUnknownIDIsRefused() throws Exception {
        try (TestReaderStub stub = new TestReaderStub("--dial", dialAddress(), "--upconnid", "dial2",
                "--upconnpwd", "wrong");
             TestServer.Client c = client()) {
            // The stub prints its sent ID line before the server answers; the wrong password must
            // then end the connection within 10 s and leave rdr2 not ACTIVE.
            stub.waitFor("sent dial2,");
            stub.waitFor("disconnected", 10000);
            String out = c.cmd("readerget rdr2 status");
            assertFalse(out, out.contains("ACTIVE"));
        }
        try (Socket s = new Socket("127.0.0.1", TestServer.port(dir, "upconnport"))) {
            s.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            // A raw client first receives a line of eight lowercase hex digits, then sends an ID,
            // MAC and value line ended by CRLF; for an unknown ID the server closes the socket, so
            // readLine gives null.
            assertTrue(in.readLine().matches("[0-9a-f]{8}"));
            OutputStream out = s.getOutputStream();
            out.write("nosuchid,00:00:00:00:00:00,12345678\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            assertNull(in.readLine());
        }
    }
}
