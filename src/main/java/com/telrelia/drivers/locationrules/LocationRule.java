package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.readers.ReaderEntity;
import com.telrelia.drivers.readers.Tag;

import java.util.Map;

/**
 * Location rule - associated with reader entity for use in correlating those entity readings
 */
public interface LocationRule extends ReaderEntity {
	/**
	 * Constant for result=NOMATCH
	 */
	public static Double NOMATCH = 0.0;
	/**
	 * Constant for result=MAXMATCH
	 */
	public static Double MAXMATCH = 1.0;
	
	/**
	 * Set location rule attributes
	 * @param attr - map of attributes to be set (attribute names are entries)
	 * @throws BadParameterException if bad parameter
	 */
	public void setLocationRuleAttributes(Map<String,Object> attr) throws BadParameterException;
	/**
	 * Get location rule attributes
	 * @return map of attributes
	 */
	public Map<String,Object> getLocationRuleAttributes();
    /**
     * Get LocationRuleFactory that creates this location rule
     * @return LocationRuleFactory
     */
	public LocationRuleFactory getLocationRuleFactory();
	/**
	 * Enable or disable location rule - location rules are disabled by default
	 * @param enable - if true, rule is enabled, if false, rule is disabled
	 */
	public void setRuleEnabled(boolean enable);
	/**
	 * Check to see if rule is enabled
	 * @return true if enabled, false if disabled
	 */
	public boolean getRuleEnabled();
	/**
	 * Get the target location for this rule
	 * @return target location
	 */
	public Location getRuleTargetLocation();
	/**
	 * Set the target location for this rule
	 * @param tgt
	 */
	public void setRuleTargetLocation(Location tgt);
	/**
	 * Evaluate the stream of tag sightings to determine whether any of the associated location is true
	 * @param tag - tag to evaluate
	 * @param confidence - current confidence (may be modified by rule)
	 * @return NOMATCH if the tag is known to not be in the target location, MAXMATCH if the
	 * 	tag is known to be in the target location, or a confidence level between NOMATCH and MAXMATCH
	 * 	indicating the likelihood that the tag is in the target location  
	 */
	public double evaluateRuleForTag(Tag tag, double confidence);
}
