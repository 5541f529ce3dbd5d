package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.locationrules.AbstractLocationRule;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.locationrules.LocationRuleEngine;
import com.telrelia.drivers.locationrules.LocationRuleFactory;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* this matches a tag based on the strongest SSI signal from any of the radios seeing it - as compared with
 * the strongest SSI of the reference tags seen by those radios - threshold updated dynamically */ 
public class SimpleRefSSILocationRule extends AbstractLocationRule {
	private int ssi_minimum;	/* minimum threshhold for match - relative to SSI of reference tag */
	private int ssi_highconf;
	/**
	 * Absolute floor for the reference level; cur_base_val never drops below it.
	 */
	private int ssi_base_val;
	private String reftags[];
	/**
	 * Last best SSI for each reference tag, at the same index as reftags; Integer.MIN_VALUE until
	 * it is seen.
	 */
	private int reftagssi[];
	private int cur_base_val;
	private Set<ReaderChannel> chanlist;
	private ArrayList<LocationRuleEngine.RuleTrigger> our_channel_triggers;
	/**
	 * Tags strong enough to need a new score when cur_base_val changes.
	 */
	private Set<Tag> assoc_tags = new HashSet<Tag>();
    /** Confidence value when higher than minimum but not yet at high threshold */
    private static final double CONF_FOR_HIGH = 0.90;
    /** Confidence value when higher than high confidence threshold */
    private static final double CONF_FOR_MAX = 0.95;
    /** Difference in signal strength between high confidence threshold and max confidence */
    private static final int DBM_MAX_ABOVE_HIGH = 40;
	
    SimpleRefSSILocationRule(LocationRuleFactory f) {
    	super(f);
    }
    /* Set channel triggers based on channel list */
    private void setChannelTriggers() {
    	LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
    	if ((chanlist != null) && (chanlist.size() > 0)) {
    		our_channel_triggers = new ArrayList<LocationRuleEngine.RuleTrigger>();
    		for (ReaderChannel chan : chanlist) {
    			/* Register us for trigger on this channel */
    			LocationRuleEngine.RuleTrigger rt = eng.registerRuleTriggerByChannel(this, chan);
    			our_channel_triggers.add(rt);
    		}
    	}
    }
    private void cleanupChannelTriggers() {
    	if (our_channel_triggers != null) {
        	for (LocationRuleEngine.RuleTrigger rt : our_channel_triggers)
        		rt.unregisterRuleTrigger(this);
    		our_channel_triggers.clear();
    		our_channel_triggers = null;
    	}
    }

    /* Set location rule attributes - required to be done before enabling rule */
    @Override
    public void setLocationRuleAttributes(Map<String, Object> attr) throws BadParameterException {
    	/* Check and validate inputs */
    	Object v = attr.get(SimpleRefSSILocationRuleFactory.ATTRIB_OFFSSIMINIMUM);
    	if((v == null) || (!(v instanceof Integer)))
    		throw new BadParameterException("Relative SSI minimum not set");
    	int newmin = ((Integer)v).intValue();
    	v = attr.get(SimpleRefSSILocationRuleFactory.ATTRIB_OFFSSIHIGHCONF);
    	if((v == null) || (!(v instanceof Integer)))
    		throw new BadParameterException("Relative SSI high confidence not set");
    	int newhigh = ((Integer)v).intValue();
    	v = attr.get(SimpleRefSSILocationRuleFactory.ATTRIB_REFMINIMUM);
    	if((v == null) || (!(v instanceof Integer)))
    		throw new BadParameterException("Minimum reference SSI not set");
    	int newbase = ((Integer)v).intValue();
    	if (newhigh < newmin)
    		throw new BadParameterException("Relative SSI high confidence is below relative SSI miniumum");	/* Sane? */
    	v = attr.get(SimpleRefSSILocationRuleFactory.ATTRIB_REFTAGS);
    	HashSet<String> new_reftaglist = null;
    	if(v != null) {
        	if(!(v instanceof List))
        		throw new BadParameterException("Reference tag set wrong type");
        	else {	/* Build set and make sure all elements are strings */
        		new_reftaglist = new HashSet<String>();
        		for(Object o : ((List<?>)v)) {
        			if(o instanceof String)
        				new_reftaglist.add((String)o);
        			else
        				throw new BadParameterException("Reference tag ID - wrong type in set");
        		}
        	}
    	}
    	/* A list is needed - if we already have reference tags, it needs to be non-empty */
    	if((v == null) || ((reftags != null) && (((List<?>)v).size() == 0)))
    		throw new BadParameterException("Reference tag list must have at least one tag");
    	v = attr.get("channellist");
    	Set<ReaderChannel> new_chanlist = null;
    	if(v != null) {
        	if(!(v instanceof Set))
        		throw new BadParameterException("Channel set wrong type");
        	else {	/* Build set and make sure all elements are channels */
        		new_chanlist = new HashSet<ReaderChannel>();
        		for(Object o : ((Set<?>)v)) {
        			if(o instanceof ReaderChannel)
        				new_chanlist.add((ReaderChannel)o);
        			else
        				throw new BadParameterException("Channel wrong type in set");
        		}
        	}
    	}
    	/* If we already have channels, new list needs to be non-empty */
    	if((chanlist != null) && ((v == null) || (((Set<?>)v).size() == 0)))
    		throw new BadParameterException("Channel list must have at least one channel");

    	/* Update state of rule */
    	this.chanlist = new_chanlist;
    	reftags = new String[new_reftaglist.size()];
    	new_reftaglist.toArray(reftags);
    	reftagssi = new int[reftags.length];
    	// Any new reference tag list resets all stored reference levels, so the base is rebuilt
    	// from new reports.
    	for (int i = 0; i < reftagssi.length; i++) reftagssi[i] = Integer.MIN_VALUE;
    	this.ssi_minimum = newmin;
    	this.ssi_highconf = newhigh;
    	this.ssi_base_val = newbase;
    	// Starts the live base at the floor; it moves only when a reference tag reports a stronger
    	// level.
    	this.cur_base_val = newbase;
    	super.setLocationRuleAttributes(attr);
    }

    /* Set location rule state (enabled or disabled) */
    @Override
    public void setRuleEnabled(boolean enable) {
    	if(getRuleEnabled() == enable)
    		return;
    	super.setRuleEnabled(enable);
		if (enable) {
    		setChannelTriggers();
    	}
    	else {
    		cleanupChannelTriggers();
    	}
    }

    /* Evaluate rule for tag:
     * - reference tags update the base SSI value used for relative thresholds
     * - old_conf is prior confidence value for match with this rule
     * Returns confidence level: 0-1 if current match, NOMATCH if none
     */
    @Override
    public double evaluateRuleForTag(Tag tag, double old_conf) {
    	int best_ssi = Integer.MIN_VALUE;
    	Map<String, TagLink> taglinks = tag.getTagLinks();
    	for(ReaderChannel c : chanlist) {
    		TagLink t = taglinks.get(c.getID());
    		if(t != null) {
    			Object v = t.readTagLinkAttribute("ssi");
    			if((v != null) && (v instanceof Integer)) {
    				int ssi = ((Integer)v).intValue();
    				if(ssi > best_ssi)
    					best_ssi = ssi;
    			}
    		}
    	}
    	String id = tag.getTagGUID();
    	boolean is_ref = false;
    	int idx;
		// After the loop, idx is valid only when is_ref is true.
		for (idx = 0; idx < reftags.length; idx++) {
			if(id.equals(reftags[idx])) {
				is_ref = true;
				break;
			}
		}
		/* If reference tag, update best SSI */
		if (is_ref) {
			// A new base is computed when the reference that set the current base changes, or when
			// a reference goes above the base. This tag's entry is updated before the new max is
			// computed, so its new reading counts at once.
			if ((best_ssi != reftagssi[idx]) && (reftagssi[idx] == cur_base_val) ||
				(best_ssi > reftagssi[idx]) && (best_ssi > cur_base_val)) {
				reftagssi[idx] = best_ssi;
				int newmax = ssi_base_val;
				for (int i = 0; i < reftagssi.length; i++) {
					if (reftagssi[i] > newmax) {
						newmax = reftagssi[i];
					}
				}
				/* If updated max, retest everybody that is a match */
				if (newmax != cur_base_val) {
					LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
					cur_base_val = newmax;
					// The engine call may score tags again and change assoc_tags during the loop.
					for (Tag t : assoc_tags) {	
			    		if(t.isValid()) {
			    			eng.triggerRule(t, this); /* Force rule to be retested on this tag */
			    		}
					}
				}
			}
			reftagssi[idx] = best_ssi;
			return CONF_FOR_MAX;	/* Reference is alway seen as max confidence */
		}
		/* Track tags strong enough to be retested when the base value changes */
		if (best_ssi < (ssi_base_val + ssi_minimum))
			assoc_tags.remove(tag);
		else
			assoc_tags.add(tag);
		// Makes best_ssi relative: -65 with a base of -70 gives +5.
		best_ssi -= cur_base_val;
		/* If it is below the minimum, no match */
		if(best_ssi <= ssi_minimum)
			return LocationRule.NOMATCH;
		/* If at or above max bump over high, max confidence */
		else if(best_ssi >= (ssi_highconf + DBM_MAX_ABOVE_HIGH)) {
			// With the defaults (high +10), relative +10 gives 0.90, +30 gives 0.925, and +50 or
			// more gives 0.95.
			return CONF_FOR_MAX;
		}
		/* If at or above high, scale from high (90%) to max (95%) */
		else if(best_ssi >= ssi_highconf) {
			return CONF_FOR_HIGH + (CONF_FOR_MAX-CONF_FOR_HIGH)*((best_ssi - ssi_highconf)/(double)DBM_MAX_ABOVE_HIGH);
		}
		/* Else, scale from high to match minimum */
		else {
			/* If we're between minimum and high, scale confidence based on distance between */
			return CONF_FOR_HIGH * ((best_ssi - ssi_minimum)/(double)(ssi_highconf - ssi_minimum));
		}    	
    }
}
