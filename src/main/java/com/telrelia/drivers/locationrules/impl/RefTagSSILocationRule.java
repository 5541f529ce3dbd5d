package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.locationrules.AbstractLocationRule;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.locationrules.LocationRuleEngine;
import com.telrelia.drivers.locationrules.LocationRuleFactory;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagLink;
import com.telrelia.ranger.RangerProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* this matches a tag based on the strongest SSI signal from any of the channels that currently see
 * one of the reference tags at or above the reference tag minimum - channel set updated dynamically */ 
public class RefTagSSILocationRule extends AbstractLocationRule {
	private int ssi_minimum;	/* minimum threshhold for match */
	private int ssi_highconf;
	private int reftag_ssi_minimum;
	private Set<String> reftaglist;
	private LocationRuleEngine.RuleTrigger tag_trigger;
	private long matchtime;
	/**
	 * Keyed by channel ID; an entry exists while at least one reference tag is seen on that
	 * channel at or above the reference minimum.
	 */
	private HashMap<String, ChannelRec> chanlist = new HashMap<String,ChannelRec>();
	/**
	 * For each reference tag, the channel IDs where it was last seen at or above the reference
	 * minimum.
	 */
	private HashMap<String, Set<String>> chan_by_reftag = new HashMap<String,Set<String>>();
	private static class ChannelRec {
		String chanid;
		Set<String> matching_reftags;
		LocationRuleEngine.RuleTrigger trig;
		ReaderChannel rc;
	}
	/** Confidence value when higher than minimum but not yet at high threshold */
    private static final double CONF_FOR_HIGH = 0.90;
    /** Confidence value when higher than high confidence threshold */
    private static final double CONF_FOR_MAX = 0.95;
    /** Difference in signal strength between high confidence threshold and max confidence */
    private static final int DBM_MAX_ABOVE_HIGH = 40;
	
	/* Delayed activation of a channel trigger once the match time has passed */
	private class SessionAct implements Runnable {
		ChannelRec cr;
		public SessionAct(ChannelRec ourcr, SessionFactory sf) {
			cr = ourcr;
			// Runs once after matchtime milliseconds; the channel only gets a trigger if reference
			// tags still match by then.
			RangerProcessor.addDelayedAction(this, matchtime);
		}
		public void run() {
			// Every reference tag left the channel during the delay, or the rule was disabled, so no
			// trigger is registered.
			if (cr.matching_reftags.size() == 0)
				return;
    		if (cr.trig == null) {	/* Not already active? */
    			LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
    			/* Register us for trigger on this antenna */
    			cr.trig = eng.registerRuleTriggerByChannel(RefTagSSILocationRule.this, cr.rc);
    		}			
		}
	}
    RefTagSSILocationRule(LocationRuleFactory f) {
    	super(f);
    }
    /* Set trigger based on reftag list */
    private void setTagTriggers() {
    	LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
    	if (reftaglist != null) {
        	for (String rtid : reftaglist)
        		chan_by_reftag.put(rtid, new HashSet<String>());
        	/* Register us for trigger on these reference tags */
        	tag_trigger = eng.registerRuleTriggerByTagIDs(this, reftaglist);
    	}
    }
    private void cleanupTagTriggers() {
    	if (tag_trigger != null) {
    		tag_trigger.unregisterRuleTrigger(this);
    		tag_trigger = null;
    	}
    	for (ChannelRec cr : chanlist.values()) {
    		cr.matching_reftags.clear();	/* A pending SessionAct then does nothing */
    		if (cr.trig != null) {
    			cr.trig.unregisterRuleTrigger(this);
    			cr.trig = null;
    		}
    	}
    	// Clearing both maps means that after re-enabling, channels are found again from fresh
    	// reference tag reports.
    	chanlist.clear();
    	chan_by_reftag.clear();
    }

    /* Set location rule attributes - required to be done before enabling rule */
    @Override
    public void setLocationRuleAttributes(Map<String, Object> attr) throws BadParameterException {
    	/* Check and validate inputs */
    	Object v = attr.get(RefTagSSILocationRuleFactory.ATTRIB_SSIMINIMUM);
    	if((v == null) || (!(v instanceof Integer)))
    		throw new BadParameterException("SSI minimum not set");
    	int newmin = ((Integer)v).intValue();
    	v = attr.get(RefTagSSILocationRuleFactory.ATTRIB_SSIHIGHCONF);
    	if((v == null) || (!(v instanceof Integer)))
    		throw new BadParameterException("SSI high confidence not set");
    	int newhigh = ((Integer)v).intValue();
    	// Equal values are allowed, but then the lower scaling branch in evaluation is never
    	// reached, so no divide by zero can occur.
    	if (newhigh < newmin)
    		throw new BadParameterException("SSI high confidence is below SSI miniumum");	/* Sane? */
    	v = attr.get(RefTagSSILocationRuleFactory.ATTRIB_REFTAGSSIMINIMUM);
    	if((v == null) || (!(v instanceof Integer)))
    		throw new BadParameterException("Ref Tag SSI minimum not set");
    	int newrefmin = ((Integer)v).intValue();
    	v = attr.get(RefTagSSILocationRuleFactory.ATTRIB_REFTAGMATCHTIME);
    	if((v == null) || (!(v instanceof Integer)))
    		throw new BadParameterException("Ref Tag Match Time not set");
    	int newmatchtime = ((Integer)v).intValue();
    	// A negative match time is treated as zero, which registers channel triggers immediately.
    	if (newmatchtime < 0) newmatchtime = 0;
    	v = attr.get(RefTagSSILocationRuleFactory.ATTRIB_REFTAGS);
    	HashSet<String> new_reftaglist = null;
    	if(v != null) {
        	if(!(v instanceof List))
        		throw new BadParameterException("Reference tag set wrong type");
        	else {	/* Build set and make sure all elements are strings */
        		new_reftaglist = new HashSet<String>();
        		for(Object o : ((List)v)) {
        			if(o instanceof String)
        				new_reftaglist.add((String)o);
        			else
        				throw new BadParameterException("Reference tag wrong type in set");
        		}
        	}
    	}
    	/* If we already have reference tags, new list needs to be non-empty */
    	if((reftaglist != null) && ((v == null) || (((List)v).size() == 0)))
    		throw new BadParameterException("Reference tag list must have at least one tag");

    	/* Update state of rule */
    	reftaglist = new_reftaglist;
    	reftag_ssi_minimum = newrefmin;
    	this.ssi_minimum = newmin;
    	this.ssi_highconf = newhigh;
    	// Seconds to milliseconds, for example 5 becomes 5000.
    	matchtime = newmatchtime * 1000L;
    	
    	// The base class is only called after every value is checked, so a bad input leaves the
    	// old state in place.
    	super.setLocationRuleAttributes(attr);
    }

    /* Set location rule state (enabled or disabled) */
    @Override
    public void setRuleEnabled(boolean enable) {
    	// Repeating the same state does nothing, so triggers are never registered twice.
    	if(getRuleEnabled() == enable)
    		return;
    	super.setRuleEnabled(enable);
		if (enable) {
    		setTagTriggers();
    	}
    	else {
    		cleanupTagTriggers();
    	}
    }
    
    /* Evaluate rule for tag:
     * - reference tags update the set of channels that are near a reference tag
     * - old_conf is prior confidence value for match with this rule
     * Returns confidence level: 0-1 if current match, NOMATCH if none
     */
    @Override
    public double evaluateRuleForTag(Tag tag, double old_conf) {
    	String tid = tag.getTagGUID();
    	Map<String, TagLink> taglinks = tag.getTagLinks();
    	// Reference tag reports only update the channel set; the same tag is then scored like any
    	// other tag below.
    	if (reftaglist.contains(tid)) {
    		Set<String> rcids = chan_by_reftag.get(tid);
    		Set<String> newrcids = new HashSet<String>();
    		/* Walk through taglinks and see what we have */
    		for (String cur_rcid : taglinks.keySet()) {
    			// Channels already recorded for this tag are checked again in the second loop, not
    			// here.
    			if (rcids.contains(cur_rcid))	/* Still here? */
    				continue;
    			TagLink tl = taglinks.get(cur_rcid);
    			Object v = tl.readTagLinkAttribute("ssi");
    			/* If we find a link at or above agreed minimum SSI */
				if ((v != null) && (v instanceof Integer) && (((Integer)v).intValue() >= reftag_ssi_minimum)) {
    				ChannelRec cr = chanlist.get(cur_rcid);
    				if (cr == null) {
        				LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
    					cr = new ChannelRec();
    					cr.chanid = cur_rcid;
    					cr.rc = tl.getChannel();
    					cr.matching_reftags = new HashSet<String>();
    					cr.matching_reftags.add(tid);
     					chanlist.put(cur_rcid, cr);
    		    		// With a match time the trigger waits in SessionAct; the record still goes
    		    		// in chanlist now, so a second reference tag does not create another one.
    		    		if(matchtime > 0) {
    		    			new SessionAct(cr, eng.getSessionFactory());    	    				
    		    		}
    		    		else {
    		    			cr.trig = eng.registerRuleTriggerByChannel(this, tl.getChannel());
    		    		}
    				}
    				else {
    					// Another reference tag on a known channel only joins the set; the trigger
    					// state does not change.
    					cr.matching_reftags.add(tid);
    				}
    				newrcids.add(cur_rcid);
    			}
    		}
    		/* See if any channels specific to older version of this tag are no longer seen */
    		for (String rcid : rcids) {
    			boolean match = false;
    			TagLink tl = taglinks.get(rcid);
    			if (tl != null) {
    				Object v = tl.readTagLinkAttribute("ssi");
    				if ((v != null) && (v instanceof Integer) && (((Integer)v).intValue() >= reftag_ssi_minimum)) {
    					newrcids.add(rcid);	/* Keep it */
    					match = true;
    				}
    			}
    			if (match == false) {
    				ChannelRec cr = chanlist.get(rcid);
    				if (cr != null) {
    					cr.matching_reftags.remove(tid);
    					// The trigger is dropped only when the last reference tag leaves the
    					// channel; a pending SessionAct then sees an empty set and does nothing.
    					if (cr.matching_reftags.size() == 0) {
    						if (cr.trig != null) {
    							cr.trig.unregisterRuleTrigger(this);
    							cr.trig = null;
    						}
    						chanlist.remove(rcid);
    					}
    				}
    			}
    		}
    		// Replaced as a whole, so the next report compares against exactly the channels kept
    		// this time.
    		chan_by_reftag.put(tid, newrcids);
    	}
    	int best_ssi = Integer.MIN_VALUE;
    	/* Get best SSI and see if it is above minimum */
		for (String cid : chanlist.keySet()) {
			TagLink t = taglinks.get(cid);
			if(t != null) {
				Object v = t.readTagLinkAttribute("ssi");
				if((v != null) && (v instanceof Integer)) {
					int ssi = ((Integer)v).intValue();
					if(ssi > best_ssi)
						best_ssi = ssi;
				}
			}
		}
		/* If it is below the minimum, no match */
		if(best_ssi <= ssi_minimum)
			return LocationRule.NOMATCH;
		/* If at or above max bump over high, max confidence */
		else if(best_ssi >= (ssi_highconf + DBM_MAX_ABOVE_HIGH)) {
			return CONF_FOR_MAX;
		}
		/* If at or above high, scale from high (90%) to max (95%) */
		else if(best_ssi >= ssi_highconf) {
			// With high -60: -60 gives 0.90, -40 gives 0.925, and -20 or more gives 0.95.
			return CONF_FOR_HIGH + (CONF_FOR_MAX-CONF_FOR_HIGH)*((best_ssi - ssi_highconf)/(double)DBM_MAX_ABOVE_HIGH);
		}
		/* Else, scale from high to match minimum */
		else {
			/* If we're between minimum and high, scale confidence based on distance between */
			return CONF_FOR_HIGH * ((best_ssi - ssi_minimum)/(double)(ssi_highconf - ssi_minimum));
		}    	
    }
}
