package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.ReaderEntityDirectory;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An M250 reader with sslmode=REQUIRED comes online over TLS. The stand-in's key is made here;
 * the server trusts it through the JVM's default trust store settings (set before it starts)
 */
public class ReaderTlsTest {
    private static TestReaderStub stub;
    private static TestServer.Client c;

    @BeforeClass
    public static void start() throws Exception {
        File ks = new File(Files.createTempDirectory("tls").toFile(), "reader.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "reader",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        stub = new TestReaderStub("--model", "M250", "--keystore", ks.getPath(), "--storepass", "changeit");
        File dir = TestServer.newDataDir();
        TestServer.writeEntity(dir, "groups", "grp1", "type", "mantis00A", "groupcode", "ABCDEF");
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M250", "hostname", "127.0.0.1", "port", "" + stub.port,
            "groups", "grp1", "sslmode", "REQUIRED");
        ReaderEntityDirectory.setActiveReaderLimit(1);
        RangerServer.start(dir);
        c = new TestServer.Client(TestServer.port(dir, "commandport"));
        assertEquals("ROK\n", c.cmd("readeractivate rdr1"));
    }
    @AfterClass
    public static void stop() throws Exception {
        c.close();
        stub.close();
    }

    @Test
    public void readerComesOnlineOverTls() throws Exception {
        stub.waitFor("recv STARTTLS,REQUIRED");
        stub.waitFor("tls started");
        stub.waitFor("initialised", 15000);  // on this connection: a reconnect would come >20 s later
        assertEquals("reader rdr1: status=ACTIVE\nROK\n", c.await("readerget rdr1 status", "ACTIVE"));
        stub.send("H,00000042,GABCDEF,P0,A55");
        c.await("tagprint ABCDEF00000042", "links={rdr1_channel_A=-55}");
    }
}
