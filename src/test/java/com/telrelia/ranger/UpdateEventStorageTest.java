/*
 * Tests UpdateEventStorage against temporary folders: events are written, read back by timestamp
 * range and limit, aged out, and read again after the same folder is reopened. Reads keep only
 * object IDs carrying PFX, so any other events the storage returns do not affect the checks.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import java.io.File;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateEventStorageTest {
	/**
	 * 15 minutes in milliseconds, which is 900,000.
	 */
	private static final long SLOT = 15L * 60L * 1000L;	/* One log file */
	private static final long HOUR = 3600L * 1000L;
	private static final String PFX = "uest-";	/* Our object IDs, apart from any init snapshot */

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a tag event with the prefixed ID; the short ev(id, ts) below uses one map for both
	 * attribs and full_attribs.
	 */
	private static UpdateEvent ev(String id, EventType t, long ts, Map<String, Object> attribs, Map<String, Object> full) {
		UpdateEvent e = new UpdateEvent();
		e.objtype = "tag";
		e.objid = PFX + id;
		e.evttype = t;
		e.timestamp = ts;
		e.attribs = attribs;
		e.full_attribs = full;
		return e;
	}
	private static UpdateEvent ev(String id, long ts) {
		Map<String, Object> a = new HashMap<String, Object>(Map.of("n", 1));
		return ev(id, EventType.UPDATE, ts, a, a);
	}
	/**
	 * Start of the current 15-minute slot, e.g. now = 2,000,000 gives 2,000,000 - 200,000 =
	 * 1,800,000, so base plus a few milliseconds stays in the current slot.
	 */
	private static long slotStart() {
		long now = System.currentTimeMillis();
		return now - (now % SLOT);
	}
	/* Our events in (from, to], as IDs without prefix */
	private static List<String> read(UpdateEventStorage s, long from, long to, int maxcnt) {
		List<String> ids = new ArrayList<String>();
		for (UpdateEvent e : s.readEvents(from, to, maxcnt)) {
			if ((e.objid != null) && e.objid.startsWith(PFX)) ids.add(e.objid.substring(PFX.length()));
		}
		return ids;
	}

	@Test
	public void eventReadsBackWithSameFields() throws Exception {
		UpdateEventStorage s = new UpdateEventStorage(tmp.newFolder(), 24);
		long base = slotStart();
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("int", 5);
		a.put("long", 1L << 40);
		a.put("str", "x");
		a.put("dbl", 2.5);
		a.put("bool", true);
		// The map covers integers of two widths, a string, a double, a boolean, a set, a list, a
		// nested map and a null value, so each kind must survive the round trip with equal
		// contents.
		a.put("set", new TreeSet<Object>(List.of("a", "b")));
		a.put("list", new ArrayList<Object>(List.of(1, "two")));
		a.put("map", new HashMap<String, Object>(Map.of("k", 7L)));
		a.put("null", null);
		Map<String, Object> full = new HashMap<String, Object>(a);
		full.put("other", "y");
		List<UpdateEvent> in = List.of(ev("c", EventType.CREATE, base + 1, a, full),
			ev("u", EventType.UPDATE, base + 2, a, a), ev("d", EventType.DELETE, base + 3, null, null));
		s.writeEvents(in);

		List<UpdateEvent> out = new ArrayList<UpdateEvent>();
		// The range excludes base and includes base + 3, so all three events fall inside it.
		for (UpdateEvent e : s.readEvents(base, base + 3, 100)) {
			if ((e.objid != null) && e.objid.startsWith(PFX)) out.add(e);
		}
		assertEquals(in.size(), out.size());
		for (int i = 0; i < in.size(); i++) {
			UpdateEvent x = in.get(i), y = out.get(i);
			assertEquals(x.objtype, y.objtype);
			assertEquals(x.objid, y.objid);
			// Event types must come back as the very same enum constants.
			assertSame(x.evttype, y.evttype);
			assertEquals(x.attribs, y.attribs);
			assertEquals(x.full_attribs, y.full_attribs);
			assertEquals(x.timestamp, y.timestamp);
		}
	}

	@Test
	public void readEventsReturnsRangeAndKeepsSameTimestampGroup() throws Exception {
		UpdateEventStorage s = new UpdateEventStorage(tmp.newFolder(), 24);
		long base = slotStart();
		s.writeEvents(List.of(ev("1", base + 1), ev("2a", base + 2), ev("2b", base + 2), ev("3", base + 3), ev("4", base + 4)));
		assertEquals(List.of("2a", "2b", "3"), read(s, base + 1, base + 3, 100));	/* After start, up to end */
		// With a limit of 2, reading stops after 2a, but 2b shares its timestamp and is returned
		// too; a limit of 3 ends at the same place, and a limit of 1 ends after event 1, whose
		// timestamp stands alone.
		assertEquals(List.of("1", "2a", "2b"), read(s, base, base + 4, 2));	/* Limit inside group */
		assertEquals(List.of("1", "2a", "2b"), read(s, base, base + 4, 3));	/* Limit at end of group */
		assertEquals(List.of("1"), read(s, base, base + 4, 1));
	}

	@Test
	public void ageOutRemovesOlderThanAge() throws Exception {
		UpdateEventStorage s = new UpdateEventStorage(tmp.newFolder(), 48);
		long base = slotStart();
		// old lies just under three hours before the current slot starts, and recent just after it
		// starts.
		long old = base - 3 * HOUR + 1, recent = base + 1;
		s.writeEvents(List.of(ev("old", old), ev("recent", recent)));
		assertEquals(List.of("old"), read(s, old - 1, old, 10));

		// Narrowing the age-out to 1 removes the old event; reading again after widening to 48
		// shows it was deleted from storage rather than filtered out, while recent remains.
		s.updateAgeOut(1);
		assertEquals(1, s.getAgeOut());
		s.updateAgeOut(48);	/* Widen again, so the old range is readable if still stored */
		assertEquals(List.of(), read(s, old - 1, old, 10));
		assertEquals(List.of("recent"), read(s, recent - 1, recent, 10));
	}

	@Test
	public void reopenScrubsFutureRecordsOfCurrentFile() throws Exception {
		// Runs once for each age-out value; the first instance writes one event a second in the
		// past and one a minute in the future.
		for (int age : new int[] { 1, 24 }) {	/* With 1 the oldest and newest day are usually the same */
			File dir = tmp.newFolder();
			long now = System.currentTimeMillis();
			long past = now - 1000, fut = now + 60000;
			new UpdateEventStorage(dir, age).writeEvents(List.of(ev("past", past), ev("future", fut)));

			// A second instance on the same folder drops the future record, so only past is read
			// back.
			UpdateEventStorage s = new UpdateEventStorage(dir, age);
			assertEquals("age " + age, List.of("past"), read(s, past - 1, fut, 10));
		}
	}
}
