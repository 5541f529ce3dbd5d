/*
 * Checks how a GPSRef location rule parses its coordlist attribute. set stores the given items
 * with matchingconf 0.8 and returns the stored coordlist. The tests expect that list as [lat, lon]
 * pairs of doubles whatever the input form: degree-minute strings with hemisphere letters,
 * space-separated forms, "lat,lon" strings, nested lists, or loose numbers and numeric strings
 * that pair up in order. A bad list must throw BadParameterException and leave the last good list
 * in place. The rule is an instance field, so each test gets a new rule.
 */
package com.telrelia.drivers.locationrules.impl;

import static org.junit.Assert.*;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.locationrules.LocationRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * GPSRef coordinate list forms, as given to setLocationRuleAttributes (ruleset only gives
 * [lat,lon] pairs); the stored list is rewritten as [lat, lon] pairs
 */
public class GPSRefLocationRuleTest {
    private final LocationRule rule = new GPSRefLocationRuleFactory().createLocationRule();

    private List<?> set(Object... coords) throws BadParameterException {
        Map<String,Object> attr = new HashMap<String,Object>();
        attr.put("matchingconf", 0.8);
        attr.put("coordlist", Arrays.asList(coords));
        rule.setLocationRuleAttributes(attr);
        return (List<?>) rule.getLocationRuleAttributes().get("coordlist");
    }
    private static List<List<Double>> pairs(double... v) {
        // Needs exactly four values; the double varargs turn pairs(40, -75, 41, -76) into [[40.0,
        // -75.0], [41.0, -76.0]].
        return Arrays.asList(Arrays.asList(v[0], v[1]), Arrays.asList(v[2], v[3]));
    }

    @Test
    public void newRuleHasTheFactoryDefaults() {
        assertEquals(Collections.emptyList(), rule.getLocationRuleAttributes().get("coordlist"));
        assertEquals(0.8, rule.getLocationRuleAttributes().get("matchingconf"));
    }

    @Test
    public void degreeMinuteAndHemisphereForms() throws Exception {
        // 30 minutes is half a degree, so 40°30'N is 40.5. W makes the longitude negative, and
        // 75°10' is 75.1666…, matched within 1e-6.
        for (String s : new String[] { "40\u00B030'N 75\u00B010'W", "40 30 N 75 10 W", "40.5,-75.1666666" }) {
            List<?> ll = (List<?>) set(s).get(0);
            assertEquals(s, 40.5, (Double) ll.get(0), 1e-6);
            assertEquals(s, -75.1666666, (Double) ll.get(1), 1e-6);
        }
        // A string holding both halves forms one pair, and the two loose strings "41" and "-76"
        // form the next.
        assertEquals(pairs(40.5, -75.5, 41, -76), set("40\u00B030'0\"N 75\u00B030'W", "41", "-76"));
    }

    @Test
    public void loosePairsAfterOtherItems() throws Exception {
        assertEquals(pairs(40, -75, 41, -76), set(Arrays.asList(40.0, -75.0), 41.0, -76.0));
        assertEquals(pairs(40, -75, 41, -76), set("40 N 75 W", "41.0", "-76.0"));
        assertEquals(pairs(40, -75, 41, -76), set(40.0, -75.0, "41.0", "-76.0"));
    }

    @Test
    public void badListsAreRejected() throws Exception {
        set(40.0, -75.0);
        // The four rejected cases are a lone number with no partner, an empty list, a string with
        // only part of a second coordinate, and a nested list with one value.
        for (List<?> bad : Arrays.asList(Arrays.asList(41.0), Collections.emptyList(), Arrays.asList("41 N 75"),
                Arrays.asList(Arrays.asList(40.0)))) {
            try {
                set(bad.toArray());
                fail("accepted " + bad);
            } catch (BadParameterException bpx) { }
        }
        // None of the failed calls replaced the list stored by the first set.
        assertEquals(Arrays.asList(Arrays.asList(40.0, -75.0)), rule.getLocationRuleAttributes().get("coordlist"));
    }
}
