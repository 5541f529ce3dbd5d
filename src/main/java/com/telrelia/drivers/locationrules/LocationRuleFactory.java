package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.readers.ReaderEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Location rule factory interface - creates location rules
 */
public interface LocationRuleFactory extends ReaderEntity {
	/**
	 * Attribute ID for zone location
	 */
	public static final String ATTRIB_ZONELOCATION = "locationzone";
	/**
	 * Attribute ID for GPS list (used for mapping between reader zones and GPS IDs)
	 */
	public static final String ATTRIB_GPSID = "gpsid";
	/**
	 * Attribute ID for last matching GPS ID for tag
	 */
	public static final String ATTRIB_LASTGPSID = "lastgpsid";
	/**
	 * Attribute ID for last matching GPS ID for tag timestamp (epoch ms)
	 */
	public static final String ATTRIB_LASTGPSTS = "lastgpsts";
	
	/**
	 * Attribute ID for reader channel list for observation
	 */
	public static final String ATTRIB_CHANNELLIST = "channellist";
	/**
	 * Sentinel value for NOMATCH (no location found)
	 */
	public static final String ZONELOCATION_NOMATCH = "";
	/**
	 * Default value for ATTRIB_ZONELOCATION
	 */
	public static final String ZONELOCATION_DEFAULT = "";
	/**
	 * Sentinel value for NOMATCH (no matching GPS)
	 */
	public static final String GPSID_NOMATCH = "";
	/**
	 * Default value for ATTRIB_GPSID
	 */
	public static final String GPSID_DEFAULT = "";
	/**
	 * Label for attribute
	 */
	public static final String ZONELOCATION_LABEL = "Location Zone ID";
	/**
	 * Label for attribute
	 */
	public static final String GPSID_LABEL = "Matching GPS ID";
	/**
	 * Label for attribute
	 */
	public static final String LASTGPSID_LABEL = "Last GPS ID";
	/**
	 * Label for attribute
	 */
	public static final String LASTGPSTS_LABEL = "Last GPS Timestamp";
	
	/**
	 * Attribute ID for confidence-by-rule table
	 */
	public static final String ATTRIB_CONFIDENCE_BY_RULE = "confidencebyrule";
	/**
	 * Default confidence-by-rule
	 */
	public static final Map<LocationRule, Double> CONFIDENCE_BY_RULE_DEFAULT = new HashMap<LocationRule, Double>(1);
	/**
	 * Label for attribute
	 */
	public static final String CONFIDENCE_BY_RULE_LABEL = "Location Rule Confidence";
	
	/**
	 * Create location rule
	 * @return location rule
	 */
	public LocationRule createLocationRule();
	/**
	 * Return location rule factory attribute IDs (attributes that need to be in location rule 
	 * 	attribute map for correct operation of all callbacks).
	 */
	public String[] getLocationRuleAttributeIDs();	
	/**
	 * Get label for location rule factory
	 */
	public String getLocationRuleFactoryLabel();
	/**
	 * Get description location rule factory
	 */
	public String getLocationRuleFactoryDescription();
	/**
     * Get default location rule attributes - used to setup default attributes for location rule
	 * @return map of default location rule attributes
	 */
	public Map<String,Object> getDefaultLocationRuleAttributes();
    /**
     * Set LocationRuleEngine
     */
    public void setLocationRuleEngine(LocationRuleEngine eng);
    /**
     * Get LocationRuleEngine
     */
    public LocationRuleEngine getLocationRuleEngine();
    /**
     * Get version (used for version-specific operations)
     * @return version
     */
	public int getVersion();

}
