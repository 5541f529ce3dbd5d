/*
 * Drives the commands through the command port against a server started once for the class, from a
 * data directory of property files written by TestServer. Each check looks at the reply text,
 * "ROK\n" or "RERROR;<reason>\n", and often at the resulting state in ReaderEntityDirectory or in
 * the properties files. All tests share that server and its entities, and JUnit does not fix their
 * order, so a change one test makes can be seen by another.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderEntityDirectory;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commands, through the command port as a client uses it (no accounts: the client acts as admin)
 */
public class CommandPortTest {
    private static File dir;
    private static TestServer.Client c;

    @BeforeClass
    public static void start() throws Exception {
        // Extra configuration gpsdata=gps-spd and gpsminperiod=5; gpsdefget later echoes these
        // with gpsminhoriz and gpsminvert at 0.0.
        dir = TestServer.newDataDir("gpsdata", "gps-spd", "gpsminperiod", "5");
        TestServer.writeEntity(dir, "groups", "grp1", "type", "mantis00A", "groupcode", "ABCDEF");
        TestServer.writeEntity(dir, "groups", "grp2", "type", "mantis04P", "groupcode", "GHIJKL");
        TestServer.writeEntity(dir, "groups", "grp3", "type", "mantis00B", "groupcode", "MNOPQR");
        // rdr1 starts with grp1 as its only group and rdr2 with none; both point at port 1 on
        // loopback.
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M250", "hostname", "127.0.0.1", "port", "1", "groups", "grp1");
        TestServer.writeEntity(dir, "readers", "rdr2", "type", "M200", "hostname", "127.0.0.1", "port", "1");
        // Builds the tree site, then bldg, then room1 and room2, which loctree later prints nested
        // in that order.
        TestServer.writeEntity(dir, "locations", "site");
        TestServer.writeEntity(dir, "locations", "bldg", "parent", "site");
        TestServer.writeEntity(dir, "locations", "room1", "parent", "bldg", "label", "Room 1");
        TestServer.writeEntity(dir, "locations", "room2", "parent", "bldg");
        // r1 ties rdr1's channel A to room1 and starts enabled.
        TestServer.writeEntity(dir, "rules", "r1", "type", "SimpleSSIRule", "location", "room1", "channellist", "rdr1_channel_A", "enabled", "true");
        RangerServer.start(dir);
        c = new TestServer.Client(TestServer.port(dir, "commandport"));
    }
    @AfterClass
    public static void stop() throws Exception {
        c.close();
    }

    @Test
    public void licenses() throws Exception {
        assertEquals("RERROR;Invalid license key - NOTAKEY\n", c.cmd("licenseadd NOTAKEY"));
        assertEquals("RERROR;Missing key\n", c.cmd("licenseadd"));
        assertEquals("ROK\n", c.cmd("licenseremove NOTAKEY"));
        // A bad key is refused, yet removing that key still answers ROK; with no license added the
        // test expects an active-reader limit of 0.
        assertEquals(0, ReaderEntityDirectory.getActiveReaderLimit());
    }

    @Test
    public void groups() throws Exception {
        assertEquals("ROK\n", c.cmd("groupset grp2 avgperiod=25"));
        // groupset changes the group in memory, where avgperiod is the integer 25, and also
        // rewrites its properties file.
        assertEquals(25, ReaderEntityDirectory.findTagGroup("grp2").getTagGroupAttributes().get("avgperiod"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "groups/grp2.properties").toPath())).contains("avgperiod=25"));
        // groupcode cannot be changed through groupset, and each value is type-checked, so "x" is
        // refused for an integer attribute.
        assertEquals("RERROR;Bad attribute ID - groupcode - read-only attribute\n", c.cmd("groupset grp2 groupcode=XXXXXX"));
        assertEquals("RERROR;Bad integer attribute value - x\n", c.cmd("groupset grp2 avgperiod=x"));
        assertEquals("ROK\n", c.cmd("groupdelete grp3"));
        assertNull(ReaderEntityDirectory.findTagGroup("grp3"));
        assertFalse(new File(dir, "groups/grp3.properties").exists());
        // A second delete of the same ID fails because the group is already gone.
        assertEquals("RERROR;Invalid group ID\n", c.cmd("groupdelete grp3"));
    }

    @Test
    public void readers() throws Exception {
        String all = c.cmd("readerget rdr1");
        // With no attribute names, readerget prints every attribute on one line ending in type and
        // status; rdr1 has not been activated, so the status is DISABLED.
        assertTrue(all, all.startsWith("reader rdr1: ") && all.contains(" hostname=127.0.0.1 ") && all.contains(" type=M250 status=DISABLED\nROK"));
        assertEquals("RERROR;Invalid reader ID\n", c.cmd("readerget nosuch"));
        assertEquals("ROK\n", c.cmd("readerset rdr1 tagtimeout=90 mergechannels=true gpsminhoriz=5 staticlatlon=[1.5,2]"));
        // Values come back in stored form: gpsminhoriz as 5.0 and [1.5,2] as "1.5,2.0". An unknown
        // name reads back as null, but readerset refuses it as a bad attribute ID.
        assertEquals("reader rdr1: tagtimeout=90 mergechannels=true gpsminhoriz=5.0 staticlatlon=1.5,2.0 nosuch=null\nROK\n",
            c.cmd("readerget rdr1 tagtimeout mergechannels gpsminhoriz staticlatlon nosuch"));
        assertEquals("RERROR;Bad integer attribute value - x\n", c.cmd("readerset rdr1 tagtimeout=x"));
        assertEquals("RERROR;Bad attribute ID - nosuch\n", c.cmd("readerset rdr1 nosuch=1"));
        // groups= replaces the whole list, which gives two groups here; readerremovegroup and
        // readeraddgroup each change one entry.
        assertEquals("ROK\n", c.cmd("readerset rdr1 groups=grp1,grp2"));
        assertEquals(2, ReaderEntityDirectory.findReader("rdr1").getReaderTagGroups().length);
        assertEquals("ROK\n", c.cmd("readerremovegroup rdr1 grp2"));
        assertEquals(1, ReaderEntityDirectory.findReader("rdr1").getReaderTagGroups().length);
        assertEquals("ROK\n", c.cmd("readeraddgroup rdr2 grp2"));
        assertEquals("grp2", ReaderEntityDirectory.findReader("rdr2").getReaderTagGroups()[0].getID());
        assertEquals("RERROR;Invalid tag group ID\n", c.cmd("readeraddgroup rdr2 nosuch"));
        // licence-gated
        assertEquals("RERROR;Reader cannot activate - license count exceeded\n", c.cmd("readeractivate rdr2"));
        // With a limit of 1, rdr2 can activate, and then enabling rdr1 is refused because rdr2
        // already fills the limit.
        ReaderEntityDirectory.setActiveReaderLimit(1);
        assertEquals("ROK\n", c.cmd("readeractivate rdr2"));
        assertTrue(ReaderEntityDirectory.findReader("rdr2").getReaderEnabled());
        assertEquals("RERROR;Reader cannot activate - license count exceeded\n", c.cmd("readerset rdr1 enabled=true"));
        assertEquals("ROK\n", c.cmd("readerdeactivate rdr2"));
        assertFalse(ReaderEntityDirectory.findReader("rdr2").getReaderEnabled());
        // deleting an active reader deactivates it first
        Reader rdr2 = ReaderEntityDirectory.findReader("rdr2");
        assertEquals("ROK\n", c.cmd("readeractivate rdr2"));
        assertEquals("ROK\n", c.cmd("readerdelete rdr2"));
        assertFalse(rdr2.getReaderEnabled());
        assertNull(ReaderEntityDirectory.findReader("rdr2"));
        assertFalse(new File(dir, "readers/rdr2.properties").exists());
    }

    @Test
    public void locations() throws Exception {
        // Several attributes can be set in one command; locget then asks only for label.
        assertEquals("ROK\n", c.cmd("locset room2 label=Room_2 color=red"));
        assertEquals("location room2: label=Room_2\nROK\n", c.cmd("locget room2 label"));
        // room2 sits under bldg, so making it bldg's parent would close a loop.
        assertEquals("RERROR;Bad parent : causes loop\n", c.cmd("locset bldg parent=room2"));
        assertEquals("RERROR;Parent does not exist\n", c.cmd("locset bldg parent=nosuch"));
        assertEquals("RERROR;Missing location ID\n", c.cmd("locset"));
        assertEquals("RERROR;Invalid location ID\n", c.cmd("locset nosuch label=x"));
        String tree = c.cmd("loctree");
        // loctree indents each level two more spaces and prints attributes after the colon, such
        // as room1's label.
        assertTrue(tree, tree.startsWith("location site:\n  location bldg:\n    location room1: label=Room 1\n    location room2:"));
        // locdelete moves the children up; loctreedelete takes the whole subtree
        TestServer.Client c2 = new TestServer.Client(TestServer.port(dir, "commandport"));
        assertEquals("ROK\n", c2.cmd("locdelete bldg"));
        // After locdelete bldg, room1 hangs from site both in memory and in its properties file.
        assertEquals("site", ReaderEntityDirectory.findLocation("room1").getParent().getID());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "locations/room1.properties").toPath())).contains("parent=site"));
        // loctreedelete removes room2 together with any locations under it.
        assertEquals("ROK\n", c2.cmd("loctreedelete room2"));
        assertNull(ReaderEntityDirectory.findLocation("room2"));
        c2.close();
    }

    @Test
    public void rules() throws Exception {
        assertEquals("ROK\n", c.cmd("ruleset r1 ssiminimum=-85 channellist=rdr1_channel_A,rdr1_channel_B"));
        String r = c.cmd("ruleget r1 ssiminimum channellist");
        // The order of channellist entries in the reply is not fixed, so both orders pass.
        assertTrue(r, r.equals("rule r1: ssiminimum=-85 channellist=rdr1_channel_A,rdr1_channel_B\nROK\n")
            || r.equals("rule r1: ssiminimum=-85 channellist=rdr1_channel_B,rdr1_channel_A\nROK\n"));
        assertEquals("RERROR;Bad integer attribute value - x\n", c.cmd("ruleset r1 ssiminimum=x"));
        assertEquals("ROK\n", c.cmd("ruledeactivate r1"));
        // ruledeactivate and ruleactivate switch the flag that getRuleEnabled reports.
        assertFalse(ReaderEntityDirectory.findLocationRule("r1").getRuleEnabled());
        assertEquals("ROK\n", c.cmd("ruleactivate r1"));
        assertTrue(ReaderEntityDirectory.findLocationRule("r1").getRuleEnabled());
        assertEquals("ROK\n", c.cmd("ruledelete r1"));
        // After ruledelete, ruleget on the same ID fails and the properties file is gone.
        assertEquals("RERROR;Invalid rule ID\n", c.cmd("ruleget r1"));
        assertFalse(new File(dir, "rules/r1.properties").exists());
    }

    @Test
    public void tagsGPSAndSessionCommands() throws Exception {
        assertEquals("gps-defaults: gpsdata=gps-spd gpsminperiod=5 gpsminhoriz=0.0 gpsminvert=0.0\nROK\n", c.cmd("gpsdefget"));
        assertEquals("tag-count: count=0\nROK\n", c.cmd("tagcount grp1"));
        // grp1 holds no tags, so a GUID made of its group code plus an ID is reported invalid.
        assertEquals("RERROR;Invalid tag GUID - ABCDEF00000001\n", c.cmd("tagprint ABCDEF00000001"));
        // A known reader with no links answers with ROK alone, while an unknown ID is reported as
        // neither a reader nor a channel.
        assertEquals("ROK\n", c.cmd("taglinklist rdr1"));
        assertEquals("RERROR;Invalid reader or channel ID - nosuch\n", c.cmd("taglinklist nosuch"));
        assertEquals("RERROR;Invalid reader ID\n", c.cmd("serialsend nosuch hello"));
        // No firmware is available in this data directory, so the upgrade is refused.
        assertEquals("RERROR;Reader cannot be upgraded - no available firmware\n", c.cmd("readerupgrade rdr1"));
        assertEquals("RERROR;Unknown command - nosuch\n", c.cmd("nosuch"));
        assertEquals("ROK\n", c.cmd("msgon"));
        assertEquals("ROK\n", c.cmd("msgoff"));
        TestServer.Client c2 = new TestServer.Client(TestServer.port(dir, "commandport"));
        // exit answers ROK and the server then closes the connection, which isClosed confirms; a
        // second client is used so that c stays open for the other tests.
        assertEquals("ROK\n", c2.cmd("exit"));
        assertTrue(c2.isClosed());
        c2.close();
    }
}
