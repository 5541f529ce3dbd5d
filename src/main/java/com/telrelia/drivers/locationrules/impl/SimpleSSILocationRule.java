/*
 * Scores how confidently a tag is at a location from the strongest integer "ssi" attribute among
 * the tag's links on a configured set of reader channels. setLocationRuleAttributes stores the two
 * thresholds and the channel set. Enabling the rule registers one trigger per channel with the
 * rule engine, and disabling unregisters them. evaluateRuleForTag maps the best reading onto a
 * confidence curve made of two linear pieces, capped at 0.95.
 */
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
import java.util.Map;
import java.util.Set;

/**
 * Location rule evaluator by SSI
 */
public class SimpleSSILocationRule extends AbstractLocationRule {
	/**
	 * Triggers returned by the engine, kept so cleanupChannelTriggers can unregister exactly
	 * those; null while the rule is disabled or has no channels.
	 */
	private ArrayList<LocationRuleEngine.RuleTrigger> our_channel_triggers;
    private int     ssi_minimum;
    private int     ssi_highconf;
    private Set<ReaderChannel> chanlist;
    
    private static final double CONF_FOR_HIGH = 0.9;
    private static final double CONF_FOR_MAX = 0.95;
    private static final int DBM_MAX_ABOVE_HIGH = 40;
    
    SimpleSSILocationRule(LocationRuleFactory f) {
        super(f);
    }

    private void setChannelTriggers() {
        LocationRuleEngine eng = LocationRuleEngine.getLocationRuleEngine();
        // With no channels there is nothing to trigger on, so our_channel_triggers stays null.
        if((chanlist == null) || (chanlist.size() == 0)) {
        	return;
        }
		our_channel_triggers = new ArrayList<LocationRuleEngine.RuleTrigger>();
		for(ReaderChannel chan : chanlist) {
			LocationRuleEngine.RuleTrigger rt = eng.registerRuleTriggerByChannel(this, chan);
			our_channel_triggers.add(rt);
		}
    }
    private void cleanupChannelTriggers() {
    	if(our_channel_triggers != null) {
    		for(LocationRuleEngine.RuleTrigger rt : our_channel_triggers) {
    			rt.unregisterRuleTrigger(this);
    		}
    		our_channel_triggers.clear();
    		our_channel_triggers = null;
    	}
    }

    @Override
    public void setLocationRuleAttributes(Map<String,Object> attr) throws BadParameterException {
        Object v;
        int newmin, newhigh;
        
        /* First, validate attributes */
        v = attr.get("ssiminimum");
        // Every check runs before any field is assigned, so a rejected call leaves the previous
        // thresholds and channels in place.
        if((v == null) || !(v instanceof Integer)) {
            throw new BadParameterException("SSI minimum not set");
        }
        newmin = ((Integer)v).intValue();
        v = attr.get("ssihighconf");
        if((v == null) || !(v instanceof Integer)) {
            throw new BadParameterException("SSI high confidence not set");
        }
        newhigh = ((Integer)v).intValue();
        if(newhigh < newmin) {
            throw new BadParameterException("SSI high confidence is below SSI miniumum");
        }
        v = attr.get("channellist");
        Set<ReaderChannel> new_chanlist = null;
        if(v != null) {
        	if(v instanceof Set<?>) {
        		new_chanlist = new HashSet<ReaderChannel>();
        		for(Object o : ((Set<?>)v)) {
        			if(o instanceof ReaderChannel) {
        				new_chanlist.add((ReaderChannel)o);        				
        			}
        			else {
        	            throw new BadParameterException("Channel wrong type in set");        				
        			}
        		}
        	}
        	else {
        		throw new BadParameterException("Channel set wrong type");
        	}
        }
        // Once a channel set has been stored, a later call must supply a non-empty set; on the
        // first call an empty set is accepted.
        if((chanlist != null) && ((v == null) || (((Set<?>)v).size() == 0))) {
            throw new BadParameterException("Channel list must have at least one channel");        	
        }
        chanlist = new_chanlist;
        ssi_minimum = newmin;
        ssi_highconf = newhigh;
        super.setLocationRuleAttributes(attr);
    }

	@Override
	public void setRuleEnabled(boolean enable) {
		// Skipping a repeated state avoids registering the same channel triggers twice.
		if(getRuleEnabled() == enable) {
			return;
		}
		super.setRuleEnabled(enable);
		if(enable) {
			setChannelTriggers();
		}
		else {
			cleanupChannelTriggers();
		}
	}

	@Override
	public double evaluateRuleForTag(Tag tag, double old_conf) {
        // If no listed channel has an integer "ssi" on this tag, this stays at MIN_VALUE and the
        // tag gets NOMATCH below.
        int best_ssi = Integer.MIN_VALUE;
        Map<String,TagLink> taglinks = tag.getTagLinks();
        for(ReaderChannel c : chanlist) {
        	// Tag links are keyed by channel ID, so only channels in chanlist are consulted.
        	TagLink t = taglinks.get(c.getID());
        	if(t != null) {
        		Object v = t.readTagLinkAttribute("ssi");
        		if((v != null) && (v instanceof Integer)) {
        			int ssi = ((Integer)v).intValue();
        			if(ssi > best_ssi) {
        				best_ssi = ssi;
        			}
        		}
        	}
        }
        // Readings equal to the minimum do not match. Because of this test, the last branch always
        // has best_ssi > ssi_minimum, so it has a positive denominator even when both thresholds
        // are equal.
        if(best_ssi <= ssi_minimum) {
        	return LocationRule.NOMATCH;
        }
        if(best_ssi >= (ssi_highconf + DBM_MAX_ABOVE_HIGH)) {
        	return CONF_FOR_MAX;
        }
        else if(best_ssi >= ssi_highconf) {
        	// Interpolates from 0.9 at highconf up to 0.95 at highconf+40, e.g. highconf -60 and
        	// best -40 give 0.9 + 20*0.05/40 = 0.925.
        	return CONF_FOR_HIGH + (best_ssi - ssi_highconf) * (CONF_FOR_MAX-CONF_FOR_HIGH) / DBM_MAX_ABOVE_HIGH;
        }
        else {
        	// Scales from 0 at the minimum up to 0.9 at highconf, e.g. minimum -90, highconf -60
        	// and best -75 give 0.9*15/30 = 0.45.
        	return CONF_FOR_HIGH * (best_ssi - ssi_minimum) / (ssi_highconf - ssi_minimum);
        }
    }
}
