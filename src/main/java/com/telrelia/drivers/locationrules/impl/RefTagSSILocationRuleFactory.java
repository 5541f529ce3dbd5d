package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.locationrules.AbstractLocationRuleFactory;
import com.telrelia.drivers.locationrules.LocationRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/* RuleFactory for matching based on SSI while the reader is near a reference tag
 * Requires: at least one reference tag ID */
public class RefTagSSILocationRuleFactory extends AbstractLocationRuleFactory {

	/**
	 * Stored rules refer to this ID, so changing it breaks saved configurations.
	 */
	public static final String FACTORY_ID = "RefTagSSIRule";
	/** Set of tag IDs acting as reference tags for this rule (List<String>)
	 */
	public static final String ATTRIB_REFTAGS = "reftags";
	/** Minimum strength to indicate near to reference tag (integer, dBm)
	 */
	public static final String ATTRIB_REFTAGSSIMINIMUM = "reftagssiminimum";
	/** Time (seconds) to do matching check for reference tag (integer)
	 */
	public static final String ATTRIB_REFTAGMATCHTIME = "reftagmatchtime";
	/** Minimum strength to consider a tag matched (integer, dBm)
	 */
	public static final String ATTRIB_SSIMINIMUM = "ssiminimum";
	/** Strength that indicates a high confidence match (integer, dBm)
	 */
	public static final String ATTRIB_SSIHIGHCONF = "ssihighconf";
	public static final int DEFAULT_REFTAGSSIMINIMUM = -60;
	public static final int DEFAULT_REFTAGMATCHTIME = 0;
	public static final int DEFAULT_SSIMINIMUM = -90;
	public static final int DEFAULT_SSIHIGHCONF = -60;
	/**
	 * Must be kept in the same order as DEFAULTS, since the two arrays are joined by index.
	 */
	public static final String[] ATTRIBS = new String[] {
		ATTRIB_REFTAGS,
		ATTRIB_REFTAGSSIMINIMUM,
		ATTRIB_REFTAGMATCHTIME,
		ATTRIB_SSIMINIMUM,
		ATTRIB_SSIHIGHCONF,	
	};
	/**
	 * The empty reference tag list is accepted on the first set only; every later update needs at
	 * least one tag.
	 */
	private static final Object DEFAULTS[] = new Object[] {
		new ArrayList<String>(),
		DEFAULT_REFTAGSSIMINIMUM,
		DEFAULT_REFTAGMATCHTIME,
		DEFAULT_SSIMINIMUM,
		DEFAULT_SSIHIGHCONF,	
	};
	public static final String	LABEL = "Match by SSI when near to reference tag";
	public static final String	DESC = "Matches tag with location based on SSI threshold while reader is near reference tag for location.";
	/**
	 * Built on first use without synchronization; callers get a copy, so the cached defaults are
	 * never changed.
	 */
	private static Map<String, Object> defmap = null;
	
	public LocationRule createLocationRule() {
		return new RefTagSSILocationRule(this);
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
   		// Copied so callers can edit the result without changing the defaults; the list value
   		// inside is still the one shared instance.
   		return new HashMap<String, Object>(defmap);
	}

	public int getVersion() {
		return 1;
	}

	
}
