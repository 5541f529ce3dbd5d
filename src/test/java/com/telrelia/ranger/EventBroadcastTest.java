/*
 * Starts a server whose data directory is created with eventhistoryhours=1 and uses two command
 * connections on the same port. After msgon the listener must receive the location update made by
 * the other client, and after msgoff it must get only its own answers. The event files written
 * under the events directory are then read back and must hold the later update.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Status broadcasts to msgon connections, and the event history
 */
public class EventBroadcastTest {
    @Test
    public void msgonConnectionGetsEventsAndHistoryIsKept() throws Exception {
        File dir = TestServer.newDataDir("eventhistoryhours", "1");
        TestServer.writeEntity(dir, "locations", "room1", "label", "Room");
        RangerServer.start(dir);
        int port = TestServer.port(dir, "commandport");
        // Both clients share one command port, and the listener sends msgon before c changes the
        // location so that the update is pushed to it.
        try (TestServer.Client listener = new TestServer.Client(port); TestServer.Client c = new TestServer.Client(port)) {
            assertEquals("ROK\n", listener.cmd("msgon"));
            assertEquals("ROK\n", c.cmd("locset room1 label=Lab"));
            assertEquals("location room1: event=update label=Lab\n", listener.readUntil("location room1"));
            assertEquals("ROK\n", listener.cmd("msgoff"));
            assertEquals("ROK\n", c.cmd("locset room1 label=Lab2"));
            // the next thing the listener reads is its own command's answer, not an event
            assertEquals("tag-count: count=0\nROK\n", listener.cmd("tagcount"));
        }
        File[] days = new File(dir, "events").listFiles();
        assertTrue(days != null && days.length > 0);
        // Reads the last minute of history, up to 1000 events; found is OR-ed over all of them, so
        // any UPDATE for room1 with label Lab2 passes whatever its position.
        List<UpdateEvent> evts = new UpdateEventStorage(new File(dir, "events"), 1)
            .readEvents(System.currentTimeMillis() - 60000, System.currentTimeMillis(), 1000);
        boolean found = false;
        for (UpdateEvent e : evts) {
            found |= e.objid.equals("room1") && e.evttype == EventType.UPDATE && "Lab2".equals(e.attribs.get("label"));
        }
        assertTrue(found);
    }
}
