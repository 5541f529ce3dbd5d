/*
 * Creates PortalSSILocationRule instances and gives the framework their attribute IDs, label,
 * description and defaults. On each request it hands out a fresh copy of a default map built on
 * first use.
 */
package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.locationrules.AbstractLocationRuleFactory;
import com.telrelia.drivers.locationrules.LocationRule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Portal SSI rule factory
 */
public class PortalSSILocationRuleFactory extends AbstractLocationRuleFactory {
    public static final String FACTORY_ID = "PortalSSIRule";
    
    public static final String ATTRIB_INSIDECHANNELLIST = "insidechannellist";
    public static final String ATTRIB_OUTSIDECHANNELLIST = "outsidechannellist";
    public static final String ATTRIB_SSIMINIMUM = "ssiminimum";
    public static final String ATTRIB_SSIHIGHCONF = "ssihighconf";
    public static final String ATTRIB_INSIDEUNREPORTEDCONF = "insideunreportedconf";

    /**
     * Defaults in dBm: readings at or below -90 never match, and -60 is where confidence reaches
     * 0.9. With the rule's 40 dBm span, 0.95 is reached at -20.
     */
    public static final int DEFAULT_SSIMINIMUM = -90;
    public static final int DEFAULT_SSIHIGHCONF = -60;
    /**
     * Lies within the 0.0 to 0.5 range that the rule enforces.
     */
    public static final double DEFAULT_INSIDEUNREPORTEDCONF = 0.01;
    
    /**
     * Parallel to DEFAULTS by index. The int and double defaults autobox to Integer and Double,
     * which matches the rule's instanceof checks, and both channel sets default to empty.
     */
    public static final String[] ATTRIBS = new String[] { ATTRIB_SSIMINIMUM, ATTRIB_SSIHIGHCONF,
        ATTRIB_INSIDEUNREPORTEDCONF, ATTRIB_INSIDECHANNELLIST, ATTRIB_OUTSIDECHANNELLIST};
    private static final Object[] DEFAULTS = new Object[] { 
        DEFAULT_SSIMINIMUM, DEFAULT_SSIHIGHCONF, DEFAULT_INSIDEUNREPORTEDCONF, 
        new HashSet<String>(), new HashSet<String>()
    };
    
    public static final String LABEL = "Match by entry portal SSI";

    public static final String DESC = "Matches tag with location based on SSI threshold for a set of one or more radios set as 'inside' " + 
        "the location, versus one or more radios set as 'ouside'.";
    
    private static Map<String,Object> defmap = null;

    public LocationRule createLocationRule() {
        return new PortalSSILocationRule(this);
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
        // Shallow copy: callers may change the map freely, but the empty default sets are shared
        // instances.
        return new HashMap<String,Object>(defmap);
    }
    
    public int getVersion() {
        return 1;
    }
}
