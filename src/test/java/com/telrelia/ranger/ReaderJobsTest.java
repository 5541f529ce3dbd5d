/*
 * Runs a server with two activated stub readers and three groups, one of type readerPseudoTag, and
 * checks reader jobs end to end. It covers status and serial pass-through, and tag lines turned
 * into tags with per-channel links and copied to the direct port. It also covers the gps command
 * sent to rdr2 with the settings defaults, GPS positions attached to tags, and a pseudo tag for
 * each online reader.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.GPS;
import com.telrelia.drivers.readers.ReaderEntityDirectory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reader jobs end to end, through the server and two reader stand-ins: rdr1 (M200) and rdr2
 * (M250 with positionsrc=GPS); a pseudo-tag group gives each online reader its pseudo tag
 */
public class ReaderJobsTest {
    private static File dir;
    private static TestReaderStub stub1, stub2;
    private static TestServer.Client c;
    /**
     * The gps command line rdr2 received during setup, kept by start so it can be checked against
     * the GPS defaults.
     */
    private static String gpsInit;

    @BeforeClass
    public static void start() throws Exception {
        stub1 = new TestReaderStub();
        stub2 = new TestReaderStub("--model", "M250");
        // The settings give the GPS defaults gpsdata=gps-spd and gpsminperiod=7, which gpsdefget
        // reports and which show up in rdr2's gps command.
        dir = TestServer.newDataDir("gpsdata", "gps-spd", "gpsminperiod", "7");
        TestServer.writeEntity(dir, "groups", "grp1", "type", "mantis00A", "groupcode", "ABCDEF");
        TestServer.writeEntity(dir, "groups", "grp2", "type", "mantis00A", "groupcode", "GPSTAG");
        TestServer.writeEntity(dir, "groups", "pseudo", "type", "readerPseudoTag", "groupcode", "PSEUDO");
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M200", "hostname", "127.0.0.1", "port", "" + stub1.port, "groups", "grp1");
        TestServer.writeEntity(dir, "readers", "rdr2", "type", "M250", "hostname", "127.0.0.1", "port", "" + stub2.port,
            "groups", "grp2", "sslmode", "OFF", "positionsrc", "GPS");
        // Set before start and before either reader is activated.
        ReaderEntityDirectory.setActiveReaderLimit(2);
        RangerServer.start(dir);
        c = new TestServer.Client(TestServer.port(dir, "commandport"));
        assertEquals("ROK\n", c.cmd("readeractivate rdr1"));
        assertEquals("ROK\n", c.cmd("readeractivate rdr2"));
        stub1.waitFor("initialised");
        // waitFor returns the matching stub log line, so the gps command is kept for the later
        // check.
        gpsInit = stub2.waitFor("recv :gps,");
        stub2.waitFor("initialised");
    }
    @AfterClass
    public static void stop() throws Exception {
        c.close();
        stub1.close();
        stub2.close();
    }

    @Test
    public void readerIsOnlineAndPassesSerialMessages() throws Exception {
        assertEquals("reader rdr1: status=ACTIVE\nROK\n", c.cmd("readerget rdr1 status"));
        // The two spaces between hello and there arrive at the reader as one, as the wait on the
        // next line expects.
        assertEquals("ROK\n", c.cmd("serialsend rdr1 hello  there"));
        stub1.waitFor("recv :toser,hello there");
    }

    @Test
    public void tagLinesBecomeTagsAndReachTheDirectStream() throws Exception {
        try (Socket ds = new Socket("127.0.0.1", TestServer.port(dir, "directport"))) {
            ds.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(ds.getInputStream()));
            Thread.sleep(500);  // the accept is handled asynchronously
            stub1.send("H,12345678,GABCDEF,P2,A60,B70");
            String line;
            // Lines for other tags or readers are skipped, and the 20 s read timeout limits the
            // wait.
            while (!(line = in.readLine()).startsWith("rdr1,ABCDEF12345678,")) { }
            // The line holds the reader, the group code joined to the tag number, the SSI of
            // channels A and B, then 2 from the P field.
            assertEquals("rdr1,ABCDEF12345678,-60,-70,2", line);
        }
        // The expected text here is ROK, so the tag exists by the time p is checked.
        String p = c.await("tagprint ABCDEF12345678", "ROK");
        assertTrue(p, p.startsWith("tag ABCDEF12345678: group=grp1 ") && p.contains(" motion=true "));
        assertTrue(p, p.contains(" links={rdr1_channel_A=-60,rdr1_channel_B=-70}"));
        assertEquals("tag-count: count=1\nROK\n", c.cmd("tagcount grp1"));
        // rdr1.A and rdr1_channel_B name channels in two forms, and each must list only its own
        // channel's link.
        String a = c.cmd("taglinklist rdr1.A");
        assertTrue(a, a.contains("tag=ABCDEF12345678 channel=rdr1_channel_A ssi=-60") && !a.contains("channel_B"));
        String b = c.cmd("taglinklist rdr1_channel_B");
        assertTrue(b, b.contains("tag=ABCDEF12345678 channel=rdr1_channel_B ssi=-70") && !b.contains("channel_A"));
        // An L line drops the tag, so tagprint turns into an error and the group count goes back
        // to 0.
        stub1.send("L,12345678,GABCDEF");
        assertEquals("RERROR;Invalid tag GUID - ABCDEF12345678\n", c.await("tagprint ABCDEF12345678", "RERROR"));
        assertEquals("tag-count: count=0\nROK\n", c.cmd("tagcount grp1"));
    }

    @Test
    public void gpsReaderUsesDefaultsAndLocatesItsTags() throws Exception {
        assertEquals("gps-defaults: gpsdata=gps-spd gpsminperiod=7 gpsminhoriz=0.0 gpsminvert=0.0\nROK\n", c.cmd("gpsdefget"));
        assertTrue(gpsInit, gpsInit.endsWith(":gps,2,7,7,0,0.0,0.0"));  // fix, lat/lon and speed; the default period
        // Position line for rdr2; only the fields read back below are checked.
        stub2.send("P,f2,l30.25:-97.75,s1.5:90,h200,e3:5,t2");
        stub2.send("H,22222222,GGPSTAG,P0,A50");
        GPS gps = ReaderEntityDirectory.findGPS("rdr2__GPS");
        // Polls up to 200 times at 100 ms (about 20 s) until position data with a latitude has
        // been parsed.
        for (int i = 0; (i < 200) && (gps.getGPSData() == null || gps.getGPSData().getLatitude() == null); i++) Thread.sleep(100);
        assertEquals("FIX_3D 30.25 -97.75 1.5 90.0", gps.getGPSData().getGPSFix() + " " + gps.getGPSData().getLatitude() + " "
            + gps.getGPSData().getLongitude() + " " + gps.getGPSData().getSpeed() + " " + gps.getGPSData().getCourse());
        // The GPSTAG tag, read by rdr2, must carry rdr2's GPS ID.
        c.await("tagprint GPSTAG22222222", "gpsid=rdr2__GPS ");
    }

    @Test
    public void eachOnlineReaderHasItsPseudoTag() throws Exception {
        // Waits until there are two pseudo tags, one per online reader.
        c.await("tagcount pseudo", "count=2\n");
        String p = c.cmd("tagprint PSEUDO_rdr1 PSEUDO_rdr2");
        // Each pseudo tag is named PSEUDO_ plus the reader ID and has a link of -40 on a channel
        // of its own reader.
        assertTrue(p, p.contains("tag PSEUDO_rdr1: group=pseudo") && p.contains("rdr1_channel_A=-40")
            && p.contains("tag PSEUDO_rdr2: group=pseudo") && p.contains("rdr2_channel_B=-40"));
    }
}
