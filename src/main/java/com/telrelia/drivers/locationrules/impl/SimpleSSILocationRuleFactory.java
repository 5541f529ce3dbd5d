/*
 * Factory for the strongest-SSI location rule: it creates rule instances and publishes the
 * attribute IDs, default values, label and description that callers use to configure them.
 */
package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.locationrules.AbstractLocationRuleFactory;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.readers.ReaderChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SimpleSSILocationRuleFactory extends AbstractLocationRuleFactory {
    public static final String FACTORY_ID = "SimpleSSIRule";

    public static final String ATTRIB_SSIMINIMUM = "ssiminimum";
    public static final String ATTRIB_SSIHIGHCONF = "ssihighconf";

    public static final int DEFAULT_SSIMINIMUM = -90;
    public static final int DEFAULT_SSIHIGHCONF = -60;

    public static final String ATTRIBS[] = {
        ATTRIB_SSIMINIMUM, ATTRIB_SSIHIGHCONF, "channellist" 
    };
    /**
     * Matched to ATTRIBS by index, so both arrays must keep the same order and length.
     */
    private static final Object DEFAULTS[] = {Integer.valueOf(DEFAULT_SSIMINIMUM),
    	Integer.valueOf(DEFAULT_SSIHIGHCONF), new HashSet<ReaderChannel>()
    };
    
    public static final String LABEL = "Match by strongest SSI";
    public static final String DESC = "Matches tag with location based on SSI threshold for a set of one or more radios.";
    
    private static Map<String,Object> defmap = null;

    public LocationRule createLocationRule() {
        return new SimpleSSILocationRule(this);
    }

    @Override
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
        // The shared default map is built once and reused by later calls.
        if(defmap == null) {
            defmap = new HashMap<String, Object>();
            for(int i = 0; i < ATTRIBS.length; i++) {
                defmap.put(ATTRIBS[i], DEFAULTS[i]);
            }
        }
        // Returns a copy with its own new channel set, so a caller that edits the result cannot
        // change the shared defaults or other callers' maps.
        Map<String,Object> m = new HashMap<String, Object>(defmap);
        m.put("channellist", new HashSet<Object>((Set<?>)defmap.get("channellist")));
        return m;
    }
    
    public int getVersion() {
    	return 1;
    }
}
