/*
 * Drives the readerupgrade and readerupgradecancel commands against one M200 reader served by a
 * TestReaderStub process, using a firmware.zip built in a fresh data directory from files under
 * stubs/firmware. Setup starts the server, activates rdr1 and waits for the stub to report
 * initialisation. The test then checks two cases: a cancelled upgrade stops after :ver and normal
 * initialisation restarts, and a full upgrade streams the whole image in offset order before the
 * reader reconnects.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.ReaderEntityDirectory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * readerupgrade / readerupgradecancel with the stand-in firmware library of stubs/firmware
 */
public class ReaderUpgradeTest {
    private static final String IMAGE = "R/STANDIN.IMG";
    private static TestReaderStub stub;
    private static TestServer.Client c;

    @BeforeClass
    public static void start() throws Exception {
        stub = new TestReaderStub();
        File dir = TestServer.newDataDir();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "firmware.zip")))) {
            // Each zip entry name is also the path under stubs/firmware that supplies its bytes,
            // so IMAGE names both.
            for (String f : new String[] { "properties", IMAGE }) {
                z.putNextEntry(new ZipEntry(f));
                z.write(Files.readAllBytes(Paths.get("stubs/firmware", f)));
            }
        }
        TestServer.writeEntity(dir, "groups", "grp1", "type", "mantis00A", "groupcode", "ABCDEF");
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M200", "hostname", "127.0.0.1", "port", "" + stub.port, "groups", "grp1");
        ReaderEntityDirectory.setActiveReaderLimit(1);
        RangerServer.start(dir);
        c = new TestServer.Client(TestServer.port(dir, "commandport"));
        assertEquals("ROK\n", c.cmd("readeractivate rdr1"));
        // Setup returns only once the stub prints initialised, so the test starts with rdr1
        // connected.
        stub.waitFor("initialised");
    }
    @AfterClass
    public static void stop() throws Exception {
        c.close();
        stub.close();
    }

    @Test
    public void upgradeSendsTheImageAndReconnectsUnlessCancelled() throws Exception {
        // cancelled at once: the upgrade run stops after :ver and the normal init follows
        c.send("readerupgrade rdr1\nreaderupgradecancel rdr1");
        // Both commands went out in one write; each answers with its own ROK, read in turn here.
        assertEquals("ROK\n", c.readUntil("ROK", "RERROR;"));
        assertEquals("ROK\n", c.readUntil("ROK", "RERROR;"));
        stub.waitFor("recv :ver");
        // waitFor only scans past lines it has already matched, so this finds the next command
        // after the first :ver; getting :ver again means no :fw chunk was sent before normal
        // initialisation restarted.
        assertEquals("recv :ver", stub.waitFor("recv :"));
        stub.waitFor("initialised");

        assertEquals("ROK\n", c.cmd("readerupgrade rdr1"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        String l;
        // Each chunk line reads recv :fw,offset,base64 data until recv :fw,done; the offset must
        // equal the bytes collected so far, so chunks arrive in order with no gaps.
        while (!(l = stub.waitFor("recv :fw,")).equals("recv :fw,done")) {
            String[] f = l.split(",");
            assertEquals(got.size(), Integer.parseInt(f[1]));
            got.write(Base64.getDecoder().decode(f[2]));
        }
        byte[] img = Files.readAllBytes(Paths.get("stubs/firmware", IMAGE));
        // The received data is the image padded with zero bytes to a multiple of three, e.g. a
        // 10-byte image gives (10+2)/3*3 = 12 bytes, while a 9-byte one stays at 9.
        assertArrayEquals(Arrays.copyOf(img, (img.length + 2) / 3 * 3), got.toByteArray());
        stub.waitFor("disconnected");
        stub.waitFor("initialised");
        // After the upgrade the reader drops and re-initialises; await polls until the status
        // shows ACTIVE again.
        assertEquals("reader rdr1: status=ACTIVE\nROK\n", c.await("readerget rdr1 status", "ACTIVE"));
    }
}
