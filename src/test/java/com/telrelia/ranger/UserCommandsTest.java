/*
 * Starts a server on a fresh data directory and drives account commands over its command port,
 * checking the exact reply text of each one. The steps depend on their order. With no accounts, a
 * connection works without logging in, but only an admin may be created first. After that, each
 * connection must log in, and its role decides what it may do. Files under users/ appear and
 * disappear as accounts are created and deleted.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * User accounts and permissions through the command port
 */
public class UserCommandsTest {
    @Test
    public void accountsLoginAndPermissions() throws Exception {
        File dir = TestServer.newDataDir();
        RangerServer.start(dir);
        int port = TestServer.port(dir, "commandport");
        // Opened before any account exists and kept open, to show that creating the first account
        // makes even an older connection require a login.
        TestServer.Client early = new TestServer.Client(port);
        try (TestServer.Client c = new TestServer.Client(port)) {
            // no accounts: acts as admin, and the first account must be admin
            assertEquals("ROK\n", c.cmd("whoami"));
            assertEquals("RERROR;Role for first account must be 'admin'\n", c.cmd("usercreate bob pw viewer"));
            assertEquals("ROK\n", c.cmd("usercreate root rootpw admin"));
            assertTrue(new File(dir, "users/root.properties").exists());
        }
        // a connection made before the first account must now log in
        assertEquals("RERROR;Login required\n", early.cmd("whoami"));
        assertEquals("RERROR;Login failed\n", early.login("root", "wrong"));
        early.close();
        try (TestServer.Client c = new TestServer.Client(port)) {
            assertEquals("ROK\n", c.login("root", "rootpw"));
            assertEquals("user root: role=admin\nROK\n", c.cmd("whoami"));
            assertEquals("ROK\n", c.cmd("usercreate bob bobpw viewer"));
            assertEquals("ROK\n", c.cmd("usercreate amy amypw viewer"));
            // The listing comes back in name order (amy, bob, root), not in creation order, with
            // each line giving the role and a final ROK.
            assertEquals("user amy: role=viewer\nuser bob: role=viewer\nuser root: role=admin\nROK\n", c.cmd("userlist"));
            // Refused because root is the only admin while the viewer accounts amy and bob still
            // exist.
            assertEquals("RERROR;Cannot delete last admin while non-admin accounts exist.\n", c.cmd("userdelete root"));
            assertEquals("ROK\n", c.cmd("passwd amy newpw"));
            assertEquals("ROK\n", c.cmd("userdelete amy"));
            assertFalse(new File(dir, "users/amy.properties").exists());
        }
        try (TestServer.Client c = new TestServer.Client(port)) {
            assertEquals("ROK\n", c.login("bob", "bobpw"));
            assertEquals("user bob: role=viewer\nROK\n", c.cmd("whoami"));
            assertEquals("RERROR;Admin access required\n", c.cmd("usercreate eve evepw viewer"));
            // A viewer may change only its own password; the later login with bobpw2 checks that
            // its own change took effect.
            assertEquals("RERROR;Non-admin accounts may only update their own password\n", c.cmd("passwd root x"));
            assertEquals("ROK\n", c.cmd("passwd bob bobpw2"));
            // Commands outside account handling are still open to a viewer.
            assertEquals("tag-count: count=0\nROK\n", c.cmd("tagcount"));
        }
        try (TestServer.Client c = new TestServer.Client(port)) {
            assertEquals("ROK\n", c.login("bob", "bobpw2"));
        }
    }
}
