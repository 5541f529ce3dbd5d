package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.locationrules.AbstractLocationRuleFactory;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.readers.ReaderChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/* RuleFactory for matching based on strongest SSI relative to reference tags
 * Requires: at least one channel and one reference tag */
public class SimpleRefSSILocationRuleFactory extends AbstractLocationRuleFactory {

	/**
	 * Stored rules refer to this ID, so changing it breaks saved configurations.
	 */
	public static final String FACTORY_ID = "SimpleRefSSIRule";
	/** Minimum relative strength to consider a new tag matched to the reference tag/radio pair (integer, dBm)
	 */
	public static final String ATTRIB_OFFSSIMINIMUM = "offssiminimum";
	/** Strength that indicates a high confidence relative match (integer, dBm, relative)
	 */
	public static final String ATTRIB_OFFSSIHIGHCONF = "offssihighconf";
	/** Minimum strength that indicates a reference tag is in range (integer, dBm)
	 */
	public static final String ATTRIB_REFMINIMUM = "refminimum";
	/** Set of tag IDs acting as reference tags for this rule (List<String>)
	 */
	public static final String ATTRIB_REFTAGS = "reftags";
	public static final int DEFAULT_OFFSSIMINIMUM = -20;
	public static final int DEFAULT_OFFSSIHIGHCONF = 10;
	public static final int DEFAULT_REFMINIMUM = -70;
	/**
	 * Order must match DEFAULTS. The channel list key is written out here and in the rule, and
	 * both must stay the same.
	 */
	public static final String[] ATTRIBS = new String[] {
		ATTRIB_OFFSSIMINIMUM,
		ATTRIB_OFFSSIHIGHCONF,	
		ATTRIB_REFMINIMUM,
		ATTRIB_REFTAGS,
		"channellist",
	};
	/**
	 * The empty lists pass the first set only; after that both reference tags and channels must be
	 * non-empty.
	 */
	private static final Object DEFAULTS[] = new Object[] {
		DEFAULT_OFFSSIMINIMUM,
		DEFAULT_OFFSSIHIGHCONF,	
		DEFAULT_REFMINIMUM,
		new ArrayList<String>(),
		new HashSet<ReaderChannel>(),
	};
	public static final String	LABEL = "Match by strongest SSI, relative to reference tags";
	public static final String	DESC = "Matches tag with location based on SSI threshold for a set of one or more radios, using thresholds relative to reference tags.";
	/**
	 * Built on first use without synchronization; callers get a copy so the cached map stays
	 * unchanged.
	 */
	private static Map<String, Object> defmap = null;
	
	public LocationRule createLocationRule() {
		return new SimpleRefSSILocationRule(this);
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

	public Map<String, Object> getDefaultLocationRuleAttributes() {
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
