/*
 * Creates average-SSI location rules and describes them: their ID, label, description, attribute
 * names and default attribute values. The defaults are assembled once into a shared map and handed
 * out as copies.
 */
package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.locationrules.AbstractLocationRuleFactory;
import com.telrelia.drivers.locationrules.LocationRule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Factory for 'Average SSI' location rule
 */
public class AverageSSILocationRuleFactory extends AbstractLocationRuleFactory {
    public static final String FACTORY_ID = "AverageSSIRule";

    public static final String ATTRIB_SSIMINIMUM = "ssiminimum";
    public static final String ATTRIB_SSIHIGHCONF = "ssihighconf";
    public static final String ATTRIB_SSICHANMINIMUM = "ssichanminimum";

    /**
     * These defaults pass the rule's check that high confidence is not below the minimum.
     */
    public static final int DEFAULT_SSIMINIMUM = -100;
    public static final int DEFAULT_SSIHIGHCONF = -60;
    public static final int DEFAULT_SSICHANMINIMUM = -120;

    /**
     * Order matters, since DEFAULTS pairs with this array by index when the default map is built.
     */
    public static final String ATTRIBS[] = {
		ATTRIB_SSIMINIMUM,
		ATTRIB_SSIHIGHCONF,
		ATTRIB_SSICHANMINIMUM,
		"channellist"
    };
    /**
     * The rule accepts the empty channel set only while it has no channel set stored yet.
     */
    private static final Object DEFAULTS[] = {
		new Integer(DEFAULT_SSIMINIMUM),
		new Integer(DEFAULT_SSIHIGHCONF),
		new Integer(DEFAULT_SSICHANMINIMUM),
		new HashSet<>()
    };

    public static final String LABEL = "Match by average SSI";
    public static final String DESC = "Matches tag with location based on threshold for average of SSI values for a set of one or more radios.";
    
    /**
     * Built on first request, then reused by every factory instance because it is static.
     */
    private static Map<String, Object> defmap = null;

        
    /* Return new rule instance */
    public LocationRule createLocationRule() {
		// The rule's constructor is package-private, so this is how rules of this kind get made
		// from outside the package.
		return new AverageSSILocationRule(this);
    }

    /* Get factory ID */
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
    public Map<String, Object> getDefaultLocationRuleAttributes() {
		if(defmap == null) {
	    	defmap = new HashMap<String, Object>();
	    	for(int i = 0; i < ATTRIBS.length; i++) {
				defmap.put(ATTRIBS[i], DEFAULTS[i]);
	    	}
		}
		// Returns a new map on each call, so callers can change entries without touching the
		// cached defaults. The values themselves, such as the empty channel set, are shared.
		return new HashMap<String, Object>(defmap);
    }
    public int getVersion() {
		return 1;
    }
}
