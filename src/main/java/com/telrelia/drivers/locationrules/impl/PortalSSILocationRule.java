/*
 * Decides whether a tag is inside a portal by comparing the "ssi" tag-link readings from
 * configured inside channels with those from outside channels. setLocationRuleAttributes validates
 * thresholds and both channel sets, and setRuleEnabled registers an engine trigger per inside and
 * outside channel. evaluateRuleForTag maps the strongest inside reading to a confidence up to
 * 0.95. It holds a small confidence for a previously matched tag that is heard only weakly.
 * reportLocationResult drops that held confidence once the reported location is neither the target
 * nor beneath it.
 */
package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.locationrules.AbstractLocationRule;
import com.telrelia.drivers.locationrules.Location;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.locationrules.LocationRuleEngine;
import com.telrelia.drivers.locationrules.LocationRuleEngine.RuleTrigger;
import com.telrelia.drivers.locationrules.LocationRuleFactory;
import com.telrelia.drivers.locationrules.LocationRuleWithResultFeedback;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Portal SSI rule
 */
public class PortalSSILocationRule extends AbstractLocationRule implements LocationRuleWithResultFeedback {

    /**
     * Trigger handles for the inside channels and, on the next line, the outside channels, kept so
     * that disabling can unregister them.
     */
    private ArrayList<RuleTrigger> in_channel_triggers;
    private ArrayList<RuleTrigger> out_channel_triggers;
    
    private int ssi_minimum;
    private int ssi_highconf;
    /**
     * Low confidence held for a previously matched tag. It is limited to 0.0 through 0.5 and also
     * serves as the cut-off in reportLocationResult.
     */
    private double inside_unreported_conf;

    private Set<ReaderChannel> in_chanlist;
    private Set<ReaderChannel> out_chanlist;

    /**
     * Confidence at ssi_highconf and at ssi_highconf + 40 dBm respectively. Readings in between
     * are interpolated linearly.
     */
    private static final double CONF_FOR_HIGH = 0.9;
    private static final double CONF_FOR_MAX = 0.95;
    private static final int DBM_MAX_ABOVE_HIGH = 40;   /* DBM above high for the MAX confidence */
    
    PortalSSILocationRule(LocationRuleFactory f) {
        super(f);
    }

    private void setChannelTriggers() {
        LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
        if ((in_chanlist != null) && (in_chanlist.size() > 0)) {
            in_channel_triggers = new ArrayList<RuleTrigger>();
            for(ReaderChannel chan : in_chanlist) {
                RuleTrigger rt = eng.registerRuleTriggerByChannel(this, chan);
                in_channel_triggers.add(rt);
            }
        }
        if ((out_chanlist != null) && (out_chanlist.size() > 0)) {
            out_channel_triggers = new ArrayList<RuleTrigger>();
            for(ReaderChannel chan : out_chanlist) {
                RuleTrigger rt = eng.registerRuleTriggerByChannel(this, chan);
                out_channel_triggers.add(rt);
            }
        }
    }
    
    private void cleanupChannelTriggers() {
        if (in_channel_triggers != null) {
            for(RuleTrigger rt : in_channel_triggers) {
                rt.unregisterRuleTrigger(this);
            }
            in_channel_triggers.clear();
            in_channel_triggers = null;
        }
        if (out_channel_triggers != null) {
            for(RuleTrigger rt : out_channel_triggers) {
                rt.unregisterRuleTrigger(this);
            }
            out_channel_triggers.clear();
            out_channel_triggers = null;
        }
    }
    
    /**
     * Set location rule attribute values
     */
    @SuppressWarnings("unchecked")
    public void setLocationRuleAttributes(Map<String, Object> attr) throws BadParameterException { 
        Object v = attr.get(PortalSSILocationRuleFactory.ATTRIB_SSIMINIMUM);
        if (v == null) {
            throw new BadParameterException("SSI minimum not set");
        }
        if ((v instanceof Integer) == false) {
            throw new BadParameterException("SSI minimum not set");
        }
        int newmin = (Integer)v;
        v = attr.get(PortalSSILocationRuleFactory.ATTRIB_SSIHIGHCONF);
        if (v == null) {
            throw new BadParameterException("SSI high confidence not set");
        }
        if ((v instanceof Integer) == false) {
            throw new BadParameterException("SSI high confidence not set");
        }
        int newhigh = (Integer)v;
        // Equal values are accepted. Evaluation then never reaches the low interpolation branch,
        // so that branch's divisor is never zero.
        if (newhigh < newmin) {
            throw new BadParameterException("SSI high confidence is below SSI miniumum");
        }
        v = attr.get(PortalSSILocationRuleFactory.ATTRIB_INSIDEUNREPORTEDCONF);
        if (v == null) {
            throw new BadParameterException("Unreported last matching confidence not set");
        }
        if ((v instanceof Double) == false) {
            throw new BadParameterException("Unreported last matching confidence not set");
        }
        double newconf = (Double)v;
        if ((newconf < 0.0) || (newconf > 0.5)) {
            throw new BadParameterException("Invalid value for unreported last matching confidence");
        }
        v = attr.get(PortalSSILocationRuleFactory.ATTRIB_INSIDECHANNELLIST);
        Set<ReaderChannel> new_in_chanlist = null; 
        if (v != null) {
            if ((v instanceof Set) == false) {
                throw new BadParameterException("Inside channel set wrong type");
            }

            new_in_chanlist = new HashSet<ReaderChannel>();
            for(Object o : (Set)v) {
                if (o instanceof ReaderChannel) {
                    new_in_chanlist.add((ReaderChannel)o);
                }
                else {
                    throw new BadParameterException("Channel wrong type in set");
                }
            }
        }
        // Reads the current field, so on the first call an absent or empty inside set is allowed.
        // After any earlier call has stored a set, even an empty one, the new value must be a
        // non-empty set.
        if ((in_chanlist != null) &&
            ((v == null) || (((Set)v).size() == 0))) {
            throw new BadParameterException("Inside channel list must have at least one channel");
        }
        v = attr.get(PortalSSILocationRuleFactory.ATTRIB_OUTSIDECHANNELLIST);
        Set<ReaderChannel> new_out_chanlist = null; 
        if (v != null) {
            if ((v instanceof Set) == false) {
                throw new BadParameterException("Outside channel set wrong type");
            }

            new_out_chanlist = new HashSet<ReaderChannel>();
            for(Object o : (Set)v) {
                if (o instanceof ReaderChannel) {
                    new_out_chanlist.add((ReaderChannel)o);
                }
                else {
                    throw new BadParameterException("Channel wrong type in set");
                }
            }
        }
        if ((out_chanlist != null) &&
            ((v == null) || (((Set)v).size() == 0))) {
            throw new BadParameterException("Outside channel list must have at least one channel");
        }
        // Fields are assigned only after every check passes, so a rejected call leaves the rule
        // unchanged.
        this.in_chanlist = new_in_chanlist;
        this.out_chanlist = new_out_chanlist;
        this.ssi_minimum = newmin;
        this.ssi_highconf = newhigh;
        this.inside_unreported_conf = newconf;
        /* Call up to reset attrib table */
        super.setLocationRuleAttributes(attr);
    }

    /**
     * Enable or disable the location rule
     */
    public void setRuleEnabled(boolean enable) {
        if (getRuleEnabled() == enable)
            return;
        super.setRuleEnabled(enable);
        if (enable) {
            setChannelTriggers();
        }
        else {
            cleanupChannelTriggers();
        }
    }

    /**
     * Evaluate rule against a specified tag, produce location match result
     * (range 0 - 1)
     */
    public double evaluateRuleForTag(Tag tag, double old_conf) {
        // Expects both channel sets to be non-null. Inside channels are scanned first and
        // comparisons are strict, so an outside reading equal to the best inside one leaves the
        // tag counted as inside. Links without an Integer "ssi" are ignored.
        int best_ssi = Integer.MIN_VALUE;
        boolean best_outside = true;
        Map<String, TagLink> taglinks = tag.getTagLinks();
        for(ReaderChannel c : in_chanlist) {
            TagLink t = taglinks.get(c.getID());
            if (t != null) {
                Object v = t.readTagLinkAttribute("ssi");
                if ((v != null) && (v instanceof Integer)) {
                    int ssi = (Integer)v;
                    if (ssi > best_ssi) {
                        best_ssi = ssi;
                        best_outside = false;
                    }
                }
            }
        }
        for(ReaderChannel c : out_chanlist) {
            TagLink t = taglinks.get(c.getID());
            if (t != null) {
                Object v = t.readTagLinkAttribute("ssi");
                if ((v != null) && (v instanceof Integer)) {
                    int ssi = (Integer)v;
                    if (ssi > best_ssi) {
                        best_ssi = ssi;
                        best_outside = true;
                    }
                }
            }
        }
        // If no link reported an ssi, best_ssi stays Integer.MIN_VALUE and best_outside stays
        // true. A previously matched tag (old_conf > 0) then falls to inside_unreported_conf,
        // while an outside reading above ssi_minimum gives NOMATCH.
        double conf = NOMATCH;
        if (best_outside) { /* Tag not inside? */
            if ((best_ssi <= ssi_minimum) && (old_conf > 0)) {
                conf = inside_unreported_conf;
            }
         }
        else {  /* Tag inside */
            /* 0 for below minimum */
            if (best_ssi <= ssi_minimum) {
                conf = NOMATCH;
            }
            else if (best_ssi >= (ssi_highconf + DBM_MAX_ABOVE_HIGH)) {
                conf = CONF_FOR_MAX;
            }
            else if (best_ssi >= ssi_highconf) {
                // With the default high of -60, a reading of -40 gives 0.9 + 0.05 × 20 / 40 =
                // 0.925. A reading of -20 or stronger takes the branch above and gives 0.95.
                conf = CONF_FOR_HIGH + (CONF_FOR_MAX - CONF_FOR_HIGH) * (best_ssi - ssi_highconf) / DBM_MAX_ABOVE_HIGH;
            }
            else {
                // Reached only when ssi_minimum < best_ssi < ssi_highconf. With defaults -90 and
                // -60, a reading of -75 gives 0.9 × 15 / 30 = 0.45.
                conf = CONF_FOR_HIGH * (best_ssi - ssi_minimum) / (ssi_highconf - ssi_minimum);
            }
            // A previously matched tag keeps at least inside_unreported_conf, so a weak inside
            // reading does not end the match at once.
            if ((old_conf > 0) && (conf < inside_unreported_conf)) {
                conf = inside_unreported_conf;
            }
        }
        return conf;
    }

    /**
     * Handle match report feedback from above
     */
    public double reportLocationResult(Tag tag, Location loc, double old_conf) {
        // Only confidences at or below the held level are reconsidered, with a 1E-9 tolerance for
        // floating comparison. Any stronger confidence is returned unchanged.
        double conf = old_conf;
        /* If no match, or matched location is not ours */
        if (conf <= (inside_unreported_conf + 1E-9)) {
            Location our_loc = this.getRuleTargetLocation();
            if (loc != our_loc) {    /* Target ours? */
                // Climbs from the reported location through its parents, and the loop ends either
                // at our target or at null past the root.
                while(loc != null) {    /* Look up parent chain */
                    loc = loc.getParent();
                    if (loc == our_loc) {   /* We are parent of actual result? */
                        break;
                    }
                }
                // Reaches here with loc still different only if the target is not an ancestor. The
                // held confidence is then cleared, and with a non-null target a null reported
                // location is cleared too.
                if (loc != our_loc) { /* We are not ancestor of result */
                    conf = NOMATCH;
                }
            }
        }
        return conf;
    }
}
