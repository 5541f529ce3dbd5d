package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.readers.DuplicateEntityIDException;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract superclass for location rules
 */
public abstract class AbstractLocationRule implements LocationRule {
    private String ruleid;
    private Location tgt_location;
    private boolean enabled;
    private boolean did_init;
    private LocationRuleFactory factory;
	private Map<String, Object> attribs;
        
    /**
     * Constructor for sub-classes
     * @param f - the LocationRuleFactory that create this location rule
     */
    protected AbstractLocationRule(LocationRuleFactory f) {
    	factory = f;
    	enabled = false;
    	did_init = false;
    	// Failures from the factory defaults are swallowed, so the rule may be left with a null
    	// attribute map and getLocationRuleAttributes would then fail.
    	try {
        	if (f != null)
        		setLocationRuleAttributes(f.getDefaultLocationRuleAttributes());
    	} catch (BadParameterException bpx) {	/* There should be no bad attributes in the default set */ }
    }
    /**
     * Set ID for rule
     * @param id - ID
     */
	public void setID(String id) {
		ruleid = id;
	}
	/**
	 * Get ID for rule
	 * @return ID
	 */
	public String getID() {
		return ruleid;
	}
	/**
	 * Initialize location rule - prep for use
	 * @throws DuplicateEntityIDException - if rule with same ID already exists
	 * @throws BadParameterException - if bad parameters cause failure
	 */
	public void init() throws DuplicateEntityIDException, BadParameterException {
		if (ruleid == null)
			throw new BadParameterException("Location Rule ID not set");
		// GPS rules are the only rules allowed to init without a target location.
		if ((tgt_location == null) && (!(this instanceof GPSRule)))
			throw new BadParameterException("Target location not set");
		// Registration comes before did_init is set, so a duplicate ID throws and leaves the rule
		// uninitialized and not registered.
		ReaderEntityDirectory.addEntity(this);
		did_init = true;
		// A rule enabled before init is restarted here, so that disabling it triggers every tag
		// now that the rule is registered.
		if (enabled) {	/* If enabled, toggle to restart rule */
			setRuleEnabled(false);
			setRuleEnabled(true);
		}
	}
	/**
	 * Cleanup location rule - undo initial setup
	 */
	public void cleanup() {
		// Disabling first makes the engine re-evaluate tags while the rule is still in the
		// directory.
		setRuleEnabled(false);	/* Deactivate first */
		if (ruleid != null)
			ReaderEntityDirectory.removeEntity(this);
	}
	/**
	 * Set location rule attributes
	 * @param attr - map of attributes to be set (attribute names are entries)
	 * @throws BadParameterException if bad parameter
	 */
	public void setLocationRuleAttributes(Map<String,Object> attr) throws BadParameterException {
		// The caller's map is copied, so later changes to it do not reach the rule; a null map
		// throws NullPointerException.
		attribs = new HashMap<String,Object>(attr);
		// Before init, attributes are only stored and no restart happens.
		if (isInitDone() && getRuleEnabled()) {	/* if enabled and changed, toggle enabled */
			setRuleEnabled(false);
			setRuleEnabled(true);
		}
	}
	/**
	 * Get location rule attributes
	 * @return map of attributes
	 */
	public Map<String,Object> getLocationRuleAttributes() {
		return Collections.unmodifiableMap(attribs);
	}
    /**
     * Get LocationRuleFactory that creates this location rule
     * @return LocationRuleFactory
     */
	public LocationRuleFactory getLocationRuleFactory() {
		return factory;
	}
	/**
	 * Enable or disable location rule - location rules are disabled by default
	 * @param enable - if true, rule is enabled, if false, rule is disabled
	 */
	public void setRuleEnabled(boolean enable) {
		// Setting the same state again does nothing, so repeated calls never re-trigger tags.
		if (enabled == enable) 
			return;
		enabled = enable;
    	// Only disabling triggers the engine; enabling just sets the flag.
    	if (!enabled) { /* If disabling, trigger all tags */
    		LocationRuleEngine.getLocationRuleEngine().triggerAllTagsByRule(this);
    	}
	}
	/**
	 * Check to see if rule is enabled
	 * @return true if enabled, false if disabled
	 */
	public boolean getRuleEnabled() {
		return enabled;
	}
	/**
	 * Get the target location for this rule
	 * @return target location
	 */
	public Location getRuleTargetLocation() {
		return tgt_location;
	}
	/**
	 * Set the target location for this rule
	 * @param tgt
	 */
	public void setRuleTargetLocation(Location tgt) {
		tgt_location = tgt;
	}
	/**
	 * Evaluate the stream of tag sightings to determine whether any of the associated location is true
	 * @param tag - tag to evaluate
	 * @param confidence - current confidence (may be modified by rule)
	 * @return NOMATCH if the tag is known to not be in the target location, MAXMATCH if the
	 * 	tag is known to be in the target location, or a confidence level between NOMATCH and MAXMATCH
	 * 	indicating the likelihood that the tag is in the target location  
	 */
	public abstract double evaluateRuleForTag(Tag tag, double confidence);
		
    /**
     * Get init status
     */
    protected boolean isInitDone() {
    	return did_init;
    }
    
    /**
     * toString operator - just returns rule ID
     */
    public String toString() {
        return ruleid;
    }
    /**
     * equals operator
     */
    public boolean equals(Object o) {
    	// A rule with no ID equals nothing, not even itself, while any LocationRule with the same
    	// ID counts as equal.
    	if (o == null || (!(o instanceof LocationRule)) || (ruleid == null))
    		return false;
    	return ruleid.equals(((LocationRule)o).getID());
    }
    /**
     * hashCode operator
     */
    public int hashCode() {
    	// Rules without an ID all hash to -1.
    	if (ruleid != null)
    		return ruleid.hashCode();
    	else
    		return -1;
    }
}
