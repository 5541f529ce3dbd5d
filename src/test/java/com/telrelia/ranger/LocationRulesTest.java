/*
 * Tests each location rule type against a running server. The data directory holds two tag groups,
 * two readers served by TestReaderStub on local ports, four locations and seven rules, all written
 * before RangerServer.start. Each test activates its own rule, sends tag lines through a stub
 * reader and polls tagprint until the tag's locationzone and per-rule confidences match. Each test
 * deactivates its rule in finally so that other tests see no leftover match. The command client,
 * stubs and server are shared by all tests of the class.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.ReaderEntityDirectory;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Location rules end to end: rules and locations saved in the data directory, tags read from two
 * reader stand-ins (rdr1 M200 channels A/B; rdr2 M250 with GPS), results seen through tagprint.
 * Every rule is saved disabled; each test enables only its own rule and disables it at the end.
 */
public class LocationRulesTest {
    /**
     * rdr2 is started as model M250; each stub's port is written into its reader entity in start.
     */
    private static TestReaderStub rdr1, rdr2;
    /**
     * The single command connection used by ok, located and every test; it is closed in stop.
     */
    private static TestServer.Client c;

    @BeforeClass
    public static void start() throws Exception {
        // The stubs are created first because their listening ports go into the reader entity
        // files written below.
        rdr1 = new TestReaderStub();
        rdr2 = new TestReaderStub("--model", "M250");
        File dir = TestServer.newDataDir();
        TestServer.writeEntity(dir, "groups", "grp1", "type", "mantis00A", "groupcode", "ABCDEF");
        TestServer.writeEntity(dir, "groups", "grp2", "type", "mantis04A", "groupcode", "GHIJKL");
        // rdr1 belongs to both groups, so it reads the ABCDEF tags of most tests and the GHIJKL
        // tag of irLocatorRule; rdr2 belongs only to grp1.
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M200", "hostname", "127.0.0.1",
            "port", "" + rdr1.port, "groups", "grp1,grp2");
        // rdr2 reports positions (positionsrc=GPS), which gpsRefRuleWithReaderGPS relies on
        // through rdr2__GPS and rdr2__GPSRule; sslmode=OFF keeps its link plain.
        TestServer.writeEntity(dir, "readers", "rdr2", "type", "M250", "hostname", "127.0.0.1",
            "port", "" + rdr2.port, "groups", "grp1", "positionsrc", "GPS", "sslmode", "OFF");
        for (String loc : new String[] { "room1", "room2", "room3", "yard" })
            TestServer.writeEntity(dir, "locations", loc);
        // Channel IDs take the form reader_channel_letter, as in rdr1_channel_A; the rule's own
        // attributes follow the location as key/value pairs.
        rule(dir, "r_simple", "SimpleSSIRule", "room1", "channellist", "rdr1_channel_A");
        rule(dir, "r_avg", "AverageSSIRule", "room2", "channellist", "rdr1_channel_A,rdr1_channel_B");
        rule(dir, "r_portal", "PortalSSIRule", "room3", "insidechannellist", "rdr1_channel_A",
            "outsidechannellist", "rdr1_channel_B");
        rule(dir, "r_reftag", "RefTagSSIRule", "room1", "reftags", "ABCDEF00000200");
        rule(dir, "r_sref", "SimpleRefSSIRule", "room2", "reftags", "ABCDEF00000300", "channellist", "rdr1_channel_A");
        rule(dir, "r_ir", "IRLocatorRule", "room3", "irlocatorcode", "1", "irnotfoundtimeout", "3");
        rule(dir, "r_gps", "GPSRefRule", "yard", "coordlist", "[40.5,-75.2]");
        RangerServer.start(dir);
        // Set before either reader is activated, since both are activated below.
        ReaderEntityDirectory.setActiveReaderLimit(2);
        c = new TestServer.Client(TestServer.port(dir, "commandport"));
        assertEquals("ROK\n", c.cmd("readeractivate rdr1"));
        assertEquals("ROK\n", c.cmd("readeractivate rdr2"));
        // Tests begin only after both stubs log initialised, so tag lines sent later reach readers
        // the server has finished setting up.
        rdr1.waitFor("initialised");
        rdr2.waitFor("initialised");
    }
    /**
     * Builds the writeEntity arguments from six fixed entries followed by the caller's pairs, so a
     * kv of length 2 gives an array of 8 with type, location and enabled=false first. Every rule
     * therefore starts disabled and affects no test until ruleactivate.
     */
    private static void rule(File dir, String id, String type, String loc, String... kv) throws Exception {
        String[] all = new String[kv.length + 6];
        System.arraycopy(new String[] { "type", type, "location", loc, "enabled", "false" }, 0, all, 0, 6);
        System.arraycopy(kv, 0, all, 6, kv.length);
        TestServer.writeEntity(dir, "rules", id, all);
    }
    /**
     * Closes the client and both stubs; the server is left running.
     */
    @AfterClass
    public static void stop() throws Exception {
        c.close();
        rdr1.close();
        rdr2.close();
    }

    /** Run a command that must succeed */
    private static void ok(String cmd) throws Exception {
        // The command itself is the assertion message, so a failure names the command that was
        // refused.
        assertEquals(cmd, "ROK\n", c.cmd(cmd));
    }
    /** Poll tagprint of the tag until its output holds zone and confidences (up to 15 s) */
    private static String located(String guid, String zone, String conf) throws Exception {
        // Polling is needed because a tag line or rule change may not yet show in tagprint right
        // after it is sent.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            String out = c.cmd("tagprint " + guid);
            // zone is matched with a space on each side, so an empty zone matches only
            // "locationzone= " and never a real zone. conf has no trailing boundary, so it also
            // works as a prefix, as irLocatorRule does with "{r_ir=0.99999".
            if (out.contains(" locationzone=" + zone + " ") && out.contains(" confidencebyrule=" + conf))
                return out;
            // The deadline is checked after one more tagprint, so the failure message carries the
            // latest output.
            if (System.currentTimeMillis() > end)
                fail("expected locationzone=" + zone + " confidencebyrule=" + conf + ", got " + out);
            Thread.sleep(100);
        }
    }

    @Test
    public void simpleSSIRule() throws Exception {
        // Activated outside try, so a refused activation skips the deactivation in finally.
        ok("ruleactivate r_simple");
        try {
            rdr1.send("H,00000101,GABCDEF,P2,A75,B50");
            located("ABCDEF00000101", "room1", "{r_simple=0.45}");	// only channel A counts
            ok("ruleset r_simple ssihighconf=-75");
            located("ABCDEF00000101", "room1", "{r_simple=0.9}");
            ok("ruleset r_simple channellist=rdr1_channel_B");
            located("ABCDEF00000101", "room1", "{r_simple=0.93125}");
            // Listing the tag in excludedtags takes it out of room1 even though the rule still
            // matches its readings; setting the value to null restores the match.
            ok("locset room1 excludedtags=ABCDEF00000999,ABCDEF00000101");
            located("ABCDEF00000101", "", "{}");
            ok("locset room1 excludedtags=null");
            located("ABCDEF00000101", "room1", "{r_simple=0.93125}");
            ok("ruledeactivate r_simple");
            located("ABCDEF00000101", "", "{}");
            ok("ruleactivate r_simple");
            located("ABCDEF00000101", "room1", "{r_simple=0.93125}");
            rdr1.send("H,00000101,GABCDEF,P2,A75,B95");	// below ssiminimum -90
            located("ABCDEF00000101", "", "{}");
            rdr1.send("L,00000101,GABCDEF");	// lost while nowhere: the tag is deleted
            rdr1.send("H,00000101,GABCDEF,P2,A75,B50");	// and made again at once
            located("ABCDEF00000101", "room1", "{r_simple=0.93125}");
        } finally {
            // Deactivation in finally leaves the rule disabled for later tests even when an
            // assertion fails.
            ok("ruledeactivate r_simple");
        }
    }

    @Test
    public void averageSSIRule() throws Exception {
        ok("ruleactivate r_avg");
        try {
            rdr1.send("H,00000111,GABCDEF,P2,A70,B90");
            located("ABCDEF00000111", "room2", "{r_avg=0.45}");	// average -80
            ok("ruleset r_avg ssichanminimum=-85");	// B under the per-channel minimum: no match
            located("ABCDEF00000111", "", "{}");
            // Both attributes change in one ruleset: lowering the per-channel minimum lets B at
            // -90 count again, and with ssiminimum=-90 the same readings now give 0.3 instead of
            // 0.45.
            ok("ruleset r_avg ssichanminimum=-120 ssiminimum=-90");
            located("ABCDEF00000111", "room2", "{r_avg=0.3}");
        } finally {
            ok("ruledeactivate r_avg");
        }
    }

    @Test
    public void portalSSIRule() throws Exception {
        ok("ruleactivate r_portal");
        try {
            // Only the inside channel A hears the tag, so it is placed in room3.
            rdr1.send("H,00000121,GABCDEF,P2,A70");
            located("ABCDEF00000121", "room3", "{r_portal=0.6}");
            rdr1.send("L,00000121,GABCDEF");	// lost on both channels: kept inside, unreported
            located("ABCDEF00000121", "room3", "{r_portal=0.01}");
            rdr1.send("H,00000121,GABCDEF,P2,B60");	// strong outside: gone out of the portal
            located("ABCDEF00000121", "", "{}");
            // Heard on both channels with the inside one stronger (-50 against -60), the tag is
            // back in room3.
            rdr1.send("H,00000121,GABCDEF,P2,A50,B60");
            located("ABCDEF00000121", "room3", "{r_portal=0.9125}");
        } finally {
            ok("ruledeactivate r_portal");
        }
    }

    @Test
    public void refTagSSIRule() throws Exception {
        // The listener count on channel A is taken before activation, so the end of the test can
        // show that deactivating during a pending wait leaves no listener behind.
        ReaderChannel chanA = (ReaderChannel) ReaderEntityDirectory.findEntity("rdr1_channel_A");
        int listeners = chanA.getTagLinkListeners().size();
        ok("ruleactivate r_reftag");
        try {
            rdr1.send("H,00000131,GABCDEF,P2,A75");
            rdr1.send("H,00000200,GABCDEF,P2,A50");	// reference heard: channel A becomes active
            located("ABCDEF00000131", "room1", "{r_reftag=0.45}");
            located("ABCDEF00000200", "room1", "{r_reftag=0.9125}");
            rdr1.send("H,00000200,GABCDEF,P2,A65");	// reference under reftagssiminimum -60
            located("ABCDEF00000131", "", "{}");
            located("ABCDEF00000200", "", "{}");
            ok("ruleset r_reftag reftagssiminimum=-70");
            located("ABCDEF00000131", "room1", "{r_reftag=0.45}");
            ok("ruleset r_reftag reftagmatchtime=2");
            rdr1.send("H,00000200,GABCDEF,P2,A60");	// channel A's trigger now waits 2 s
            located("ABCDEF00000200", "room1", "{r_reftag=0.9}");
            ok("ruledeactivate r_reftag");	// while that wait is pending
            // Sleeps past the 2 s wait, so any delayed trigger would have run before the listener
            // count is compared.
            Thread.sleep(3000);
            assertEquals("channel A listeners", listeners, chanA.getTagLinkListeners().size());
        } finally {
            // This runs after the deactivation inside try, and ok still requires ROK for the
            // second deactivation.
            ok("ruledeactivate r_reftag");
        }
    }

    @Test
    public void simpleRefSSIRule() throws Exception {
        ok("ruleactivate r_sref");
        try {
            rdr1.send("H,00000141,GABCDEF,P2,A75");
            located("ABCDEF00000141", "room2", "{r_sref=0.45}");	// base refminimum -70: relative -5
            rdr1.send("H,00000300,GABCDEF,P2,A60");	// reference raises the base to -60 at once
            // The other tag's value is relative to the raised base, so its confidence drops from
            // 0.45 to 0.15 with no change in its own reading.
            located("ABCDEF00000141", "room2", "{r_sref=0.15}");
            located("ABCDEF00000300", "room2", "{r_sref=0.95}");
            // After the base rose to -60, the -75 reading is relative -15, which is under the new
            // offssiminimum of -10, so the tag loses its zone.
            ok("ruleset r_sref offssiminimum=-10");
            located("ABCDEF00000141", "", "{}");
        } finally {
            ok("ruledeactivate r_sref");
        }
    }

    @Test
    public void irLocatorRule() throws Exception {
        ok("ruleactivate r_ir");
        try {
            rdr1.send("H,00000151,GGHIJKL,P1,A70");	// payload 1: irlocator 001
            located("GHIJKL00000151", "room3", "{r_ir=1.0}");
            ok("ruleset r_ir irlocatorcode=2");
            located("GHIJKL00000151", "", "{}");
            // Written with leading zeros, 001 matches the same tag that 1 did.
            ok("ruleset r_ir irlocatorcode=001");
            located("GHIJKL00000151", "room3", "{r_ir=1.0}");
            rdr1.send("H,00000151,GGHIJKL,P0,A70");	// 000: not found, decays to the timeout
            located("GHIJKL00000151", "room3", "{r_ir=0.99999");	// 1e-6 less each second
            // Once irnotfoundtimeout runs out, the tag has no zone at all.
            located("GHIJKL00000151", "", "{}");
        } finally {
            ok("ruledeactivate r_ir");
        }
    }

    @Test
    public void gpsRefRuleWithReaderGPS() throws Exception {
        // Gives rdr2 a position at the same point as r_gps's coordinate list before any tag is
        // heard.
        rdr2.send("P,f2,l40.5:-75.2");
        rdr2.send("H,00000161,GABCDEF,P2,A70");	// reader's SimpleSSIGPSRule binds the tag to its GPS
        // Before r_gps is active, the tag has a confidence from the reader's own rule but no zone.
        String out = located("ABCDEF00000161", "", "{rdr2__GPSRule=0.9375}");
        assertTrue(out, out.contains(" gpsid=rdr2__GPS "));
        // ruleget returns coordlist in the same form it was saved.
        assertEquals("rule r_gps: coordlist=[40.5,-75.2]\nROK\n", c.cmd("ruleget r_gps coordlist"));
        ok("ruleactivate r_gps");
        try {
            located("ABCDEF00000161", "yard", "{rdr2__GPSRule=0.9375,r_gps=0.8}");
            rdr2.send("P,f2,l41.0:-75.2");	// about 55 km north: out of the 100 m radius
            located("ABCDEF00000161", "", "{rdr2__GPSRule=0.9375}");
            ok("ruleset r_gps coordlist=[41.5,-76],[40,-75] matchingconf=0.5");	// two points: a box
            located("ABCDEF00000161", "yard", "{rdr2__GPSRule=0.9375,r_gps=0.5}");
            rdr2.send("P,f0,l41.0:-75.2");	// no fix
            located("ABCDEF00000161", "", "{rdr2__GPSRule=0.9375}");
        } finally {
            ok("ruledeactivate r_gps");
        }
    }
}
