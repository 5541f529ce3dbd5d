package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.locationrules.AbstractLocationRuleFactory;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.readers.ListListDouble;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for 'GPS reference' location rule - matches tag to location by identity of GPS
 * that tag is associated with being within
 */
public class GPSRefLocationRuleFactory extends AbstractLocationRuleFactory {
    public static final String FACTORY_ID = "GPSRefRule";

    public static final String ATTRIB_MATCHING_CONF = "matchingconf";
    public static final String ATTRIB_COORDLIST = "coordlist";

    /**
     * Must stay within 0.0 to 1.0 to pass the rule's check.
     */
    public static final double DEFAULT_MATCHING_CONF = .8;
    
    public static final String ATTRIBS[] = {
		ATTRIB_COORDLIST,
		ATTRIB_MATCHING_CONF
    };
    /**
     * Order matches ATTRIBS: the coordinate list default first, then the matching confidence.
     */
    private static final Object DEFAULTS[] = {
    	new ListListDouble(),
		DEFAULT_MATCHING_CONF
    };

    public static final String LABEL = "Match by GPS at coordinates";
    /**
     * The empty default coordinate list is accepted by the rule as "no area yet" (nothing
     * matches) until coordinates are supplied.
     */
    public static final String DESC = "Tag matches location if it matches a GPS whose current position corresponds to the provided coordinates.";
    
    private static Map<String, Object> defmap = null;

        
    /* Return new rule instance */
    public LocationRule createLocationRule() {
		return new GPSRefLocationRule(this);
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
		// The map is built lazily and shared. Each caller gets a shallow copy, so the default
		// ListListDouble instance is shared between callers.
		if(defmap == null) {
	    	defmap = new HashMap<String, Object>();
	    	for(int i = 0; i < ATTRIBS.length; i++) {
				defmap.put(ATTRIBS[i], DEFAULTS[i]);
	    	}
		}
		return new HashMap<String, Object>(defmap);
    }
    public int getVersion() {
		return 1;
    }
}
