/*
 * Creates IRLocatorLocationRule instances and gives the rule framework their attribute IDs, label,
 * description and default values. getDefaultLocationRuleAttributes hands out copies of a default
 * map that is built on first use.
 */
package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.locationrules.AbstractLocationRuleFactory;
import com.telrelia.drivers.locationrules.LocationRule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * IR locator rule factory
 */
public class IRLocatorLocationRuleFactory extends AbstractLocationRuleFactory {
    public static final String FACTORY_ID = "IRLocatorRule";
    
    public static final String ATTRIB_IRLOCATORCODE = "irlocatorcode";
    public static final String ATTRIB_IRNOTFOUNDTIMEOUT = "irnotfoundtimeout";

    /**
     * Parallel to DEFAULTS by index. The code defaults to "001", the channel list to an empty set
     * (no channel constraint), and the timeout to 30, which autoboxes to Integer as the rule's
     * instanceof check requires.
     */
    public static final String[] ATTRIBS = new String[] { ATTRIB_IRLOCATORCODE, "channellist",
        ATTRIB_IRNOTFOUNDTIMEOUT };
    private static final Object[] DEFAULTS = new Object[] { 
        "001", new HashSet<String>(), 30
    };
    
    public static final String LABEL = "Match by IR Locator";

    public static final String DESC = "Matches tag reporting IR Locator codes with specific location.";

    private static Map<String,Object> defmap = null;

    public LocationRule createLocationRule() {
        return new IRLocatorLocationRule(this);
    }
    
    public String getID() {
        return FACTORY_ID;
    }
    
    public String[] getLocationRuleAttributeIDs() {
        return ATTRIBS;
    }
    public String getLocationRuleFactoryLabel() {
        return LABEL;
    }
    public String getLocationRuleFactoryDescription() {
        return DESC;
    }
    
    public Map<String,Object> getDefaultLocationRuleAttributes() {
        if (defmap == null) {
            defmap = new HashMap<String,Object>();
            for(int i = 0; i < ATTRIBS.length; i++) {
                defmap.put(ATTRIBS[i], DEFAULTS[i]);
            }
        }
        // Returns a shallow copy, so callers cannot change the shared defaults map; this includes
        // the rule's own write-back of the padded code. The default set instance is still shared.
        return new HashMap<String,Object>(defmap);
    }
    
    public int getVersion() {
        return 1;
    }
}
