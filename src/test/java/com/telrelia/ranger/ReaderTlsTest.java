/*
 * Sets up three M250 readers with TLS settings. rdr1 is REQUIRED against a stub holding a freshly
 * made key, rdr2 is REQUIRED against a socket the test drives by hand, and rdr3 is IFAVAIL against
 * a stub without a key. The tests check that rdr1 comes online over TLS and that rdr2 reconnects
 * after its link drops as STARTTLS is accepted. They also check that a queued interface status
 * request on rdr3 is answered when its link closes. Only rdr1 is activated in start; the others
 * are activated by their own tests.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.ReaderEntityDirectory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An M250 reader with sslmode=REQUIRED comes online over TLS. The stand-in's key is made here;
 * the server trusts it through the JVM's default trust store settings (set before it starts).
 * rdr2 (REQUIRED) and rdr3 (IFAVAIL, stand-in without TLS) lose their link during STARTTLS
 */
public class ReaderTlsTest {
    private static TestReaderStub stub, stub3;
    private static TestServer.Client c;
    private static File ks;
    private static int port2;

    @BeforeClass
    public static void start() throws Exception {
        ks = new File(Files.createTempDirectory("tls").toFile(), "reader.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "reader",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // keytool must exit with 0, and its combined output is the failure message; the stream is
        // read before waitFor so a full pipe cannot block the process.
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        // The same file and password as the stub's keystore, so the stub's self-signed certificate
        // is trusted.
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        stub = new TestReaderStub("--model", "M250", "--keystore", ks.getPath(), "--storepass", "changeit");
        stub3 = new TestReaderStub("--model", "M250");
        // A free port with nothing on it yet; readerReconnectsWhenTheLinkDropsAsTlsStarts binds it
        // itself and later starts a stub on it.
        port2 = TestServer.freePort();
        File dir = TestServer.newDataDir();
        TestServer.writeEntity(dir, "groups", "grp1", "type", "mantis00A", "groupcode", "ABCDEF");
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M250", "hostname", "127.0.0.1", "port", "" + stub.port,
            "groups", "grp1", "sslmode", "REQUIRED");
        TestServer.writeEntity(dir, "readers", "rdr2", "type", "M250", "hostname", "127.0.0.1", "port", "" + port2,
            "groups", "grp1", "sslmode", "REQUIRED");
        TestServer.writeEntity(dir, "readers", "rdr3", "type", "M250", "hostname", "127.0.0.1", "port", "" + stub3.port,
            "groups", "grp1", "sslmode", "IFAVAIL");
        // Allows all three readers to be active.
        ReaderEntityDirectory.setActiveReaderLimit(3);
        RangerServer.start(dir);
        c = new TestServer.Client(TestServer.port(dir, "commandport"));
        assertEquals("ROK\n", c.cmd("readeractivate rdr1"));
    }
    @AfterClass
    public static void stop() throws Exception {
        c.close();
        stub.close();
        stub3.close();
    }

    @Test
    public void readerComesOnlineOverTls() throws Exception {
        // The steps come in order: the server asks for STARTTLS, the stub starts TLS, then
        // initialisation runs.
        stub.waitFor("recv STARTTLS,REQUIRED");
        stub.waitFor("tls started");
        stub.waitFor("initialised", 15000);  // on this connection: a reconnect would come >20 s later
        assertEquals("reader rdr1: status=ACTIVE\nROK\n", c.await("readerget rdr1 status", "ACTIVE"));
        stub.send("H,00000042,GABCDEF,P0,A55");
        c.await("tagprint ABCDEF00000042", "links={rdr1_channel_A=-55}");
    }

    @Test
    public void readerReconnectsWhenTheLinkDropsAsTlsStarts() throws Exception {
        // Bound on loopback with a backlog of 1, so the test can play the reader for the first
        // connection.
        try (ServerSocket ss = new ServerSocket(port2, 1, InetAddress.getLoopbackAddress())) {
            assertEquals("ROK\n", c.cmd("readeractivate rdr2"));
            try (Socket s = ss.accept()) {
                assertEquals("STARTTLS,REQUIRED", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                // The server takes up READY only once the link is gone, so TLS cannot start
                final CountDownLatch hold = new CountDownLatch(1);
                // The action keeps the processor waiting on hold until one second after the socket
                // has closed.
                RangerProcessor.addImmediateAction(() -> { try { hold.await(); } catch (InterruptedException ix) { } });
                // READY is written as a reader line ending in CRLF.
                s.getOutputStream().write("=,STARTTLS,READY\r\n".getBytes());
                s.close();
                Thread.sleep(1000);
                hold.countDown();
            }
        }
        // A stub with the key on the same port takes the server's next connection attempt.
        try (TestReaderStub stub2 = new TestReaderStub("--port", "" + port2, "--model", "M250", "--keystore", ks.getPath(),
                "--storepass", "changeit")) {
            stub2.waitFor("initialised", 30000);  // the reconnect comes after 10 s
            c.await("readerget rdr2 status", "ACTIVE");
            stub2.send("H,00000043,GABCDEF,P0,A56");
            c.await("tagprint ABCDEF00000043", "links={rdr2_channel_A=-56}");
            stub2.waitFor("recv M", 30000);  // the keep-alive ping, 20 s after the connect
        }
    }

    @Test
    public void queuedCommandIsAnsweredWhenTheLinkDrops() throws Exception {
        final CountDownLatch answered = new CountDownLatch(1);
        assertEquals("ROK\n", c.cmd("readeractivate rdr3"));
        stub3.waitFor("recv STARTTLS,IFAVAIL");  // refused (E,2): the command stays current until its timeout
        // The request is run on the processor, and its callback counts the latch down once any
        // answer arrives.
        RangerProcessor.runActionNow(() -> ReaderEntityDirectory.findReader("rdr3")
            .requestReaderNetworkInterfaceStatus((r, nis) -> answered.countDown()));
        // Closing the stub drops the link while STARTTLS is still the current command, and the
        // request must still be answered within 15 s.
        stub3.close();
        assertTrue("interface status never answered", answered.await(15, TimeUnit.SECONDS));
    }
}
