/*
 * Starts one server on a data directory holding a user, two groups, two locations, a reader and a
 * rule, with an extension class named in the settings. It checks the loaded attributes with their
 * value types, the extension's init, command and change notifications. It then checks that changes
 * made over the command port are written back and read by a second server process started on the
 * same directory.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderEntityDirectory;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: saved configuration loaded, saved again, kept over a restart; extensions
 */
public class RangerServerTest {
    /**
     * Shared by start and the restart test, which rewrites its settings.
     */
    private static File dir;

    /** Extension named in the settings: a command handler and a configuration listener */
    public static class TestExtension extends com.telrelia.ranger.commands.ExitHandler implements RangerExtension, ConfigUpdateListener {
        /**
         * The server is given only the class name, so the test reads these counts through the
         * class rather than an instance.
         */
        static int inits, updates;
        public void extensionInit() { inits++; }
        public void configUpdateNotification() { updates++; }
        /**
         * The single command ID of the extension; its reply "ext ran" is followed by ROK.
         */
        public String[] getCommandIDs() { return new String[] { "testext" }; }
        public void invokeCommand(String cmd, CommandContext ctx, java.util.Map<String,String> args) throws CommandException {
            ctx.sendString("ext ran\n");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // getName gives the binary name of the nested class, with $ before TestExtension.
        dir = TestServer.newDataDir("extensions", TestExtension.class.getName());
        // Only the hash of the password is written, and checkPassword later has to accept "secret"
        // against it.
        TestServer.writeEntity(dir, "users", "admin", "role", "admin", "hash", RangerServer.User.toHashString("secret"));
        TestServer.writeEntity(dir, "groups", "grp1", "type", "mantis04P", "groupcode", "ABCDEF", "avgperiod", "20");
        TestServer.writeEntity(dir, "groups", "grp2", "type", "mantis00A", "groupcode", "ABCDEF");
        TestServer.writeEntity(dir, "locations", "bldg", "label", "Building");
        TestServer.writeEntity(dir, "locations", "room1", "parent", "bldg", "label", "Room 1");
        TestServer.writeEntity(dir, "readers", "rdr1", "type", "M250", "hostname", "127.0.0.1", "port", "1",
            "groups", "grp1", "enabled", "true", "gpsminhoriz", "5.0");
        TestServer.writeEntity(dir, "rules", "r1", "type", "SimpleSSIRule", "location", "room1",
            "channellist", "rdr1_channel_A,rdr1_channel_B", "ssiminimum", "-80", "enabled", "true");
        RangerServer.start(dir);
    }

    @Test
    public void savedEntitiesAreLoadedWithTheirAttributes() throws Exception {
        RangerServer.User u = RangerServer.getUsers().get("admin");
        assertEquals("admin", u.getRole());
        assertTrue(u.checkPassword("secret"));
        // The saved text 20 must come back as an Integer: assertEquals compares it with a boxed
        // Integer, so a String or Long would not be equal.
        assertEquals(20, ReaderEntityDirectory.findTagGroup("grp1").getTagGroupAttributes().get("avgperiod"));
        assertEquals("ABCDEF", ReaderEntityDirectory.findTagGroup("grp1").getTagGroupAttributes().get("groupcode"));
        assertNotNull("a group of another tag type may share grp1's code", ReaderEntityDirectory.findTagGroup("grp2"));
        assertEquals("bldg", ReaderEntityDirectory.findLocation("room1").getParent().getID());
        assertEquals("Room 1", ReaderEntityDirectory.findLocation("room1").getAttributes().get("label"));
        Reader rdr = ReaderEntityDirectory.findReader("rdr1");
        assertEquals("127.0.0.1", rdr.getReaderAttributes().get("hostname"));
        // gpsminhoriz is read back as a Double 5.0.
        assertEquals(5.0, rdr.getReaderAttributes().get("gpsminhoriz"));
        // getReaderTagGroups returns an array, and the single saved group is at index 0.
        assertEquals("grp1", rdr.getReaderTagGroups()[0].getID());
        // saved enabled, but no licence allows it
        assertFalse(rdr.getReaderEnabled());
        LocationRule rule = ReaderEntityDirectory.findLocationRule("r1");
        assertEquals(-80, rule.getLocationRuleAttributes().get("ssiminimum"));
        // channellist is parsed from a comma list into a Set, here of two channel IDs.
        assertEquals(2, ((Set<?>) rule.getLocationRuleAttributes().get("channellist")).size());
        assertEquals("room1", rule.getRuleTargetLocation().getID());
        assertTrue(rule.getRuleEnabled());
    }

    @Test
    public void extensionIsInitialisedServesCommandsAndHearsChanges() throws Exception {
        // Exactly one init since start.
        assertEquals(1, TestExtension.inits);
        try (TestServer.Client c = new TestServer.Client(TestServer.port(dir, "commandport"))) {
            assertEquals("ROK\n", c.login("admin", "secret"));
            assertEquals("ext ran\nROK\n", c.cmd("testext"));
            int before = TestExtension.updates;
            // Only an increase in the count is checked, not an exact number of notifications.
            c.cmd("locset bldg label=Main");
            assertTrue(TestExtension.updates > before);
        }
    }

    @Test
    public void changesAndDeletesSurviveARestart() throws Exception {
        try (TestServer.Client c = new TestServer.Client(TestServer.port(dir, "commandport"))) {
            c.login("admin", "secret");
            assertEquals("ROK\n", c.cmd("groupset grp1 avgperiod=30"));
            // groups= with an empty value clears the reader's groups, and the file then holds an
            // empty groups line.
            assertEquals("ROK\n", c.cmd("readerset rdr1 port=2 groups="));
            assertEquals("ROK\n", c.cmd("ruleset r1 ssihighconf=-50 enabled=false"));
            // parent= empties room1's parent before bldg is deleted.
            assertEquals("ROK\n", c.cmd("locset room1 parent= color=blue"));
            assertEquals("ROK\n", c.cmd("locdelete bldg"));
            assertEquals("ROK\n", c.cmd("usercreate guest pw1 viewer"));
        }
        // a second server on the same data directory, in its own process and on other ports
        TestServer.writeSettings(dir);
        // Runs RangerServer's main in a new JVM with the same java binary and class path, passing
        // the data directory; its output goes to restart.log there.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), RangerServer.class.getName(), dir.getPath())
            .redirectErrorStream(true).redirectOutput(new File(dir, "restart.log")).start();
        try {
            TestServer.Client c = null;
            // Retries up to 100 times, 200 ms apart (about 20 s), until the new process accepts on
            // the command port read from the rewritten settings; an IOException means it is not
            // listening yet.
            for (int i = 0; (c == null) && (i < 100); i++) {
                try { c = new TestServer.Client(TestServer.port(dir, "commandport")); } catch (java.io.IOException iox) { Thread.sleep(200); }
            }
            // Logging in as guest shows that the user created before the restart was saved.
            assertEquals("ROK\n", c.login("guest", "pw1"));
            assertEquals("reader rdr1: port=2\nROK\n", c.cmd("readerget rdr1 port"));
            assertEquals("rule r1: ssihighconf=-50\nROK\n", c.cmd("ruleget r1 ssihighconf"));
            assertEquals("location room1: color=blue label=Room 1\nROK\n", c.cmd("locget room1 color label"));
            // bldg was deleted, so the new server answers with an error.
            assertEquals("RERROR;Invalid location ID\n", c.cmd("locget bldg"));
            c.close();
            // The properties files are read directly to show that the values were written to disk.
            String grp = new String(java.nio.file.Files.readAllBytes(new File(dir, "groups/grp1.properties").toPath()));
            assertTrue(grp, grp.contains("avgperiod=30"));
            assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "readers/rdr1.properties").toPath())).contains("groups=\n"));
        } finally {
            // Waits up to 10 s after destroy, so the second process does not outlive the test.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
