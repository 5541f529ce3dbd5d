/*
 * Decides whether a tag is at the rule's target location by comparing the tag's "irlocator"
 * attribute with a configured code of at least three digits. setLocationRuleAttributes validates
 * and stores the code, a not-found timeout and an optional channel set. setRuleEnabled then
 * registers engine triggers on that tag attribute and on each configured channel, and removes them
 * on disable. evaluateRuleForTag returns MAXMATCH for a matching code and lets an earlier
 * confidence decay slowly while the tag reports "000". It finally requires the tag to be linked to
 * a configured channel, or to any channel when none are configured.
 */
package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.locationrules.AbstractLocationRule;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.locationrules.LocationRuleEngine;
import com.telrelia.drivers.locationrules.LocationRuleEngine.RuleTrigger;
import com.telrelia.drivers.locationrules.LocationRuleFactory;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * IR locator rule - applied to match tags with IR locator codes
 */
public class IRLocatorLocationRule extends AbstractLocationRule {
    /**
     * Trigger handles kept while the rule is enabled, so that disabling can unregister exactly the
     * ones that were registered.
     */
    private RuleTrigger our_attrib_trigger;
    private ArrayList<RuleTrigger> our_channel_triggers;
    
    /**
     * Holds the locator code left-padded with zeros to at least three characters, so it compares
     * equal to tag reports padded the same way.
     */
    private String locator_code;
    private int irnotfoundtimeout;
    /**
     * Confidence floor for the "000" decay, derived from irnotfoundtimeout in
     * setLocationRuleAttributes.
     */
    private double conf_timeout_thresh;

    /**
     * Null when no "channellist" attribute was given. Null or empty means any tag link satisfies
     * evaluation.
     */
    private Set<ReaderChannel> chanlist;

    /**
     * Amount subtracted from the previous confidence on each evaluation that sees code "000".
     */
    private static final double CONF_INC = 0.000001;
    
    IRLocatorLocationRule(LocationRuleFactory f) {
        super(f);
    }

    private void setChannelTriggers() {
        LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
        // With no channels configured, no per-channel triggers are registered and the list stays
        // null.
        if ((chanlist != null) && (chanlist.size() > 0)) {
            our_channel_triggers = new ArrayList<RuleTrigger>();
            for(ReaderChannel chan : chanlist) {
                RuleTrigger rt = eng.registerRuleTriggerByChannel(this, chan);
                our_channel_triggers.add(rt);
            }
        }
    }
    
    private void cleanupChannelTriggers() {
        if (our_channel_triggers != null) {
            for(RuleTrigger rt : our_channel_triggers) {
                rt.unregisterRuleTrigger(this);
            }
            our_channel_triggers.clear();
            our_channel_triggers = null;
        }
    }
    
    /**
     * Set location rule attribute values
     */
    public void setLocationRuleAttributes(Map<String, Object> attr) throws BadParameterException { 
        // Every value is validated into locals first and fields are assigned only at the end, so a
        // thrown BadParameterException leaves the previous configuration in place.
        Object v = attr.get(IRLocatorLocationRuleFactory.ATTRIB_IRLOCATORCODE);
        if (v == null) {
            throw new BadParameterException("IR locator code not set");
        }
        if ((v instanceof String) == false) {
            throw new BadParameterException("IR locator code not set");
        }
        String newcode = (String)v;
        // Fixup code
        while(newcode.length() < 3) {
            newcode = "0" + newcode;
        }
        v = attr.get(IRLocatorLocationRuleFactory.ATTRIB_IRNOTFOUNDTIMEOUT);
        if (v == null) {
            throw new BadParameterException("IR not found timeout not set");
        }
        if ((v instanceof Integer) == false) {
            throw new BadParameterException("IR not found timeout not set");
        }
        int newtimeout = (Integer)v;
        v = attr.get("channellist");
        Set<ReaderChannel> new_chanlist = null; 
        if (v != null) {
            if ((v instanceof Set) == false) {
                throw new BadParameterException("Channel set wrong type");
            }

            new_chanlist = new HashSet<ReaderChannel>();
            // Each element must be a ReaderChannel. An empty set passes and is stored as an empty
            // set.
            for(Object o : (Set)v) {
                if (o instanceof ReaderChannel) {
                    new_chanlist.add((ReaderChannel)o);
                }
                else {
                    throw new BadParameterException("Channel wrong type in set");
                }
            }
        }
        this.chanlist = new_chanlist;
        this.locator_code = newcode;
        this.irnotfoundtimeout = newtimeout;
        // Equals MAXMATCH minus timeout × 1e-6, so the timeout counts CONF_INC steps: with the
        // default 30, a confidence starting at MAXMATCH survives about 30 decrements and drops to
        // NOMATCH on the next one.
        this.conf_timeout_thresh = MAXMATCH - ((0.001 * irnotfoundtimeout) / 1000.0);
        // Writes the padded code back into the caller's map, so the stored attribute table holds
        // the normalized value.
        attr.put(IRLocatorLocationRuleFactory.ATTRIB_IRLOCATORCODE, locator_code);
        /* Call up to reset attrib table */
        super.setLocationRuleAttributes(attr);
    }

    /**
     * Enable or disable the location rule
     */
    public void setRuleEnabled(boolean enable) {
        // Returning on a repeat call keeps triggers from being registered twice, or unregistered
        // when none exist.
        if (getRuleEnabled() == enable)
            return;
        super.setRuleEnabled(enable);
        LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
        if (enable) {
            // Channel triggers are built from the channel set that is current at enable time.
            our_attrib_trigger = eng.registerRuleTriggerByTagAttribute(this, "irlocator");
            setChannelTriggers();
        }
        else {
            if (our_attrib_trigger != null) {
                our_attrib_trigger.unregisterRuleTrigger(this);
            }
            cleanupChannelTriggers();
        }
    }

    /**
     * Evaluate rule against a specified tag, produce location match result
     * (range 0 - 1)
     */
    public double evaluateRuleForTag(Tag tag, double old_conf) {
        double conf = MAXMATCH;
        
        // Tags whose type has no "irlocator" attribute can never match.
        int index = tag.getTagType().getTagAttributeIndex("irlocator");
        if (index < 0) {
            return NOMATCH;
        }
        Object v = tag.readTagAttribute(index);
        if ((v == null) || ((v instanceof String) == false)) {
            return NOMATCH;
        }
        String code = (String)v;
        /* Fixup code */
        while(code.length() < 3) {
            code = "0" + code;
        }
        if (code.equals(locator_code) == false) {   /* Code differs from ours? */
            /* If reporting zero code (not found), adjust confidence */
            if (code.equals("000") && (old_conf > NOMATCH)) {
                conf = old_conf - CONF_INC;   /* Decrement confidence */
                if (conf < conf_timeout_thresh) {   /* If below timeout threshold, not match */
                    return NOMATCH;
                }
                else {  /* Schedule next event */
                    LocationRuleEngine eng = LocationRuleEngine.getLocationRuleEngine();
                    // Requests another evaluation of this tag by this rule through the engine,
                    // while the decayed confidence is still returned now.
                    eng.triggerRule(tag, this);
                }
            }
            else {
                return NOMATCH;
            }
        }
        /* If channel constraints, check them too */
        if ((chanlist != null) && (chanlist.size() > 0)) {
            boolean match = false;
            Set<String> cur_chans = tag.getTagLinks().keySet();
            for(ReaderChannel c : chanlist) {
                if (cur_chans.contains(c.getID())) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                conf = NOMATCH;
            }
            return conf;
        }
        else { /* Else, require at least one tag link */
            if (tag.getTagLinks().isEmpty()) {
                conf = NOMATCH;
            }
            return conf;
        }
    }
}
