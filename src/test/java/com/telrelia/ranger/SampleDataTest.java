/*
 * Runs the shipped sample data directory with only its ports changed. It copies sample/ to a
 * temporary directory, gives the settings free ports and points rdr1 at a TestReaderStub. The stub
 * then reports a tag, and the test polls tagprint until rule r_room1 places it in room1 with
 * confidence 0.9.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.ReaderEntityDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The README's sample data directory, as shipped: its rule r_room1 (SimpleSSIRule on
 * rdr1_channel_A to room1) locates a tag the reader stand-in sends
 */
public class SampleDataTest {
    @Test
    public void sampleRuleLocatesATagFromTheStandIn() throws Exception {
        try (TestReaderStub stub = new TestReaderStub()) {
            /* A copy of sample/ with free ports, and the stand-in's port in place of 6500 */
            Path src = Paths.get("sample");
            File dir = Files.createTempDirectory("sample").toFile();
            try (java.util.stream.Stream<Path> files = Files.walk(src)) {
                // Files.walk lists each directory before its contents, so the targets exist before
                // files are copied in; the root maps to dir itself, which already exists, hence
                // REPLACE_EXISTING.
                for (Path p : (Iterable<Path>) files::iterator) {
                    Files.copy(p, dir.toPath().resolve(src.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Properties set = new Properties();
            try (InputStream in = new FileInputStream(new File(dir, RangerServer.SETTINGS_FILE))) { set.load(in); }
            List<String> kv = new ArrayList<String>();
            // Every key ending in port is dropped; writeSettings then picks fresh free ports for
            // commandport, webport, directport and upconnport and writes the remaining keys back
            // unchanged.
            for (String k : set.stringPropertyNames()) {
                if (!k.endsWith("port")) { kv.add(k); kv.add(set.getProperty(k)); }
            }
            TestServer.writeSettings(dir, kv.toArray(new String[0]));
            Path rdr = dir.toPath().resolve("readers/rdr1.properties");
            String txt = new String(Files.readAllBytes(rdr), "UTF-8");
            // Fails at once if the sample reader no longer uses port 6500, since the replace below
            // would otherwise leave rdr1 pointing away from the stub.
            assertTrue(txt, txt.contains("port=6500\n"));
            Files.write(rdr, txt.replace("port=6500\n", "port=" + stub.port + "\n").getBytes("UTF-8"));

            RangerServer.start(dir);
            ReaderEntityDirectory.setActiveReaderLimit(1);
            try (TestServer.Client c = new TestServer.Client(TestServer.port(dir, RangerServer.SET_CMDPORT))) {
                assertEquals("ROK\n", c.cmd("readeractivate rdr1"));
                stub.waitFor("initialised");
                stub.send("H,12345678,GABCDEF,P2,A60,B70");
                String out = "";
                // Polls every 100 ms for up to 15 s; out keeps the last reply, so the assertion
                // below shows it on timeout.
                for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                    out = c.cmd("tagprint ABCDEF12345678");
                    if (out.contains(" locationzone=room1 "))
                        break;
                }
                assertTrue(out, out.contains(" locationzone=room1 confidencebyrule={r_room1=0.9} "));
            }
        }
    }
}
