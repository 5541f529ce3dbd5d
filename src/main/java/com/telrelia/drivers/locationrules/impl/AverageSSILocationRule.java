/*
 * Scores how well a tag fits a location from the "ssi" link attribute it reports on a chosen set
 * of reader channels. setLocationRuleAttributes checks and stores the thresholds and the channel
 * set. setRuleEnabled then registers one engine trigger per channel, or drops them all on disable.
 * evaluateRuleForTag averages the per-channel values and maps that average onto a confidence from
 * 0 up to 0.95. It returns NOMATCH when any valid channel lacks a usable reading.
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

public class AverageSSILocationRule extends AbstractLocationRule {
    /**
     * Holds triggers only while the rule is enabled with a non-empty channel set; null otherwise.
     */
    private ArrayList<LocationRuleEngine.RuleTrigger> our_channel_triggers; /* Our channel triggers */
    private int ssi_minimum;
    private int ssi_highconf;
    private int ssi_channel_min;
    private Set<ReaderChannel> chanlist;
    /**
     * Anchors of the confidence curve: 0.9 at ssi_highconf, rising linearly to 0.95 at
     * ssi_highconf plus 40, and flat above that.
     */
    private static final double CONF_FOR_HIGH = 0.9;
    private static final double CONF_FOR_MAX = 0.95;
    private static final int DBM_MAX_ABOVE_HIGH = 40;
    
    AverageSSILocationRule(LocationRuleFactory f) {
        super(f);
    }

    /**
     * Leaves our_channel_triggers null for a null or empty set, so cleanupChannelTriggers then has
     * nothing to undo.
     */
    private void setChannelTriggers() {
        LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
        if((chanlist != null) && (chanlist.size() > 0)) {
            our_channel_triggers = new ArrayList<LocationRuleEngine.RuleTrigger>();
            for(ReaderChannel chan : chanlist) {
                LocationRuleEngine.RuleTrigger rt = eng.registerRuleTriggerByChannel(this, chan);
                our_channel_triggers.add(rt);
            }
        }
    }
    /**
     * Unregisters each trigger and nulls the list, so a later enable starts with no registrations.
     */
    private void cleanupChannelTriggers() {
        if(our_channel_triggers != null) {
            for(LocationRuleEngine.RuleTrigger rt : our_channel_triggers) {
                rt.unregisterRuleTrigger(this);
            }
            our_channel_triggers.clear();
            our_channel_triggers = null;
        }
    }
    
    /**
     * All three thresholds must be present as Integer, and high confidence is checked against the
     * minimum, while the per-channel minimum is not compared to either. Fields change only after
     * every check passes, so a rejected map leaves the earlier settings in place.
     */
    public void setLocationRuleAttributes(Map<String, Object> attr) throws BadParameterException {
        Object v = attr.get(AverageSSILocationRuleFactory.ATTRIB_SSIMINIMUM);
        if((v == null) || (!(v instanceof Integer))) {
            throw new BadParameterException("SSI minimum not set");
        }
        int newmin = (Integer)v;
        v = attr.get(AverageSSILocationRuleFactory.ATTRIB_SSICHANMINIMUM);
        if((v == null) || (!(v instanceof Integer))) {
            throw new BadParameterException("Channel SSI minimum not set");
        }
        int newchanmin = (Integer)v;
        v = attr.get(AverageSSILocationRuleFactory.ATTRIB_SSIHIGHCONF);
        if((v == null) || (!(v instanceof Integer))) {
            throw new BadParameterException("SSI high confidence not set");
        }
        int newhigh = (Integer)v;
        if(newhigh < newmin) {
            throw new BadParameterException("SSI high confidence is below SSI miniumum");
        }
        v = attr.get("channellist");
        Set<ReaderChannel> new_chanlist = null;
        if(v != null) {
            if(!(v instanceof Set)) {
                throw new BadParameterException("Channel set wrong type");
            }
            new_chanlist = new HashSet<ReaderChannel>();
            for(Object o: (Set)v) {
                if(o instanceof ReaderChannel) {
                    new_chanlist.add((ReaderChannel)o);
                }
                else {
                    throw new BadParameterException("Channel wrong type in set");
                }
            }
        }
        
        // An absent or empty channel set is accepted only while no set is stored yet, as with the
        // factory's empty default. Once a set is stored, each replacement must hold at least one
        // channel.
        if((chanlist != null) && ((v == null) || (new_chanlist.size() == 0))) {
            throw new BadParameterException("Channel list must have at least one channel");
        }
        /* Set attributes that we want */
        chanlist = new_chanlist;
        ssi_minimum = newmin;
        ssi_highconf = newhigh;
        ssi_channel_min = newchanmin;
        /* And let base class handle normal ones */
        super.setLocationRuleAttributes(attr);
    }
    
    public void setRuleEnabled(boolean enable) {
        // Skipping a repeated request keeps triggers from being registered twice, or unregistered
        // when none exist.
        if(getRuleEnabled() == enable) return;
        /* Do base class actions */
        super.setRuleEnabled(enable);
        if(enable) {
            setChannelTriggers();
        }
        else {
            cleanupChannelTriggers();
        }
    }
    public double evaluateRuleForTag(Tag tag, double old_conf) {
        int ssi_sum = 0;
        int ssi_cnt = 0;
        Map<String, TagLink> taglinks = tag.getTagLinks();
        // Invalid channels are skipped, but every valid channel must carry a link whose ssi is an
        // Integer at or above ssi_channel_min. One miss rejects the whole tag.
        for(ReaderChannel c: chanlist) {
            if(!c.isValid()) continue;
            TagLink t = taglinks.get(c.getID());
            if(t != null) { 
                Object v = t.readTagLinkAttribute("ssi");
                if((v == null) || (!(v instanceof Integer)) || ((Integer)v < ssi_channel_min)) {
                    return LocationRule.NOMATCH;	/* So if SSI needed on all, and we only have it on one, no match */
                }
                ssi_sum += (Integer)v;
                ssi_cnt++;
            }
            else {
                return LocationRule.NOMATCH;	/* No link on this channel?  No match */
            }
        }
        // Reached when every channel was invalid or the set was empty.
        if(ssi_cnt == 0) return LocationRule.NOMATCH;
        double ssi_avg = (double)ssi_sum / ssi_cnt;
        // The average must be strictly above ssi_minimum, so the lowest branch never divides by
        // zero. If ssi_highconf equals ssi_minimum, any average that passes takes a higher branch.
        if(ssi_avg <= ssi_minimum) return LocationRule.NOMATCH;
        // With minimum -100 and high -60, an average of -80 gives 0.9*20/40 = 0.45, and -40 gives
        // 0.9+0.05*20/40 = 0.925. An average of -20 or above gives 0.95.
        if(ssi_avg >= (ssi_highconf + DBM_MAX_ABOVE_HIGH))
            return CONF_FOR_MAX;
        else if(ssi_avg >= ssi_highconf)
            return CONF_FOR_HIGH + (CONF_FOR_MAX-CONF_FOR_HIGH)*(ssi_avg - ssi_highconf)/DBM_MAX_ABOVE_HIGH;
        else
            return CONF_FOR_HIGH * (ssi_avg - ssi_minimum)/(((double)ssi_highconf) - ssi_minimum);
    }
}
