/*
 * Decodes Mantis II treatment 04A payloads, which are either IR locator values below 0x1F0 or flag
 * messages at or above it. Locator messages set an octal locator string, while flag messages set
 * motion, tamper, panic and low battery. A flag message also drops the locator when none of the
 * last four stored payloads was a locator value. Flag messages other than 0x1F0 schedule
 * processDelayedTag, which replays the all-clear payload 0x1F0 so that flags fall back to false
 * unless they are refreshed.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;

/**
 * Implements the Mantis II treatment 04A tag type
 */
public class MantisIITagType04A extends MantisIITagType {
    /** tag type identifier string */
    public static final String TAGTYPEID = "mantis04A";
    
    private static final String[] TAGATTRIBS =
    { "irlocator", "motion", "tamper", "panic", "lowbattery" };
    private static final String[] TAGATTRIBLABS =
    { "IR Locator", "Motion", "Tamper", "Panic", "Low Battery" };
    private static final int IRLOCATOR_ATTRIB_INDEX = 0;
    private static final int MOTION_ATTRIB_INDEX = 1;
    private static final int TAMPER_ATTRIB_INDEX = 2;
    private static final int PANIC_ATTRIB_INDEX = 3;
    private static final int LOWBATT_ATTRIB_INDEX = 4;
    private static final Object[] TAGDEFATTRIBS = 
    { null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE };

    private static final int MIN_FLAGS_PAYLOAD = 0x1F0;
    /**
     * This is the number of earlier payloads requested from the base type, and parsePayload scans
     * exactly this many entries of payloads.
     */
    private static final int PREV_PAYLOADS = 4;
    private static final int RTN_DELAY = 30;

    /**
     * Construct tag type
     */
    public MantisIITagType04A() {
        super(4, 'A', PREV_PAYLOADS);
        setLabel("RF Code Mantis II Tag - Treatment 04A");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag, MantisIIReader rdr) {
        boolean change = false;
        boolean found;
        boolean verify = false;
        
        if(rdr != null) {
            // Verification applies only when a reader is supplied and that reader reports
            // verification as active for this tag.
            verify = rdr.isEnhPayloadVerifyActive(tag);
        }
        if(cur_payload < MIN_FLAGS_PAYLOAD) {   /* Value message? */
            String v = Integer.toOctalString(cur_payload);
            if(cur_payload < 8)
                v = "00" + v;
            else if(cur_payload < 64)
                v = "0" + v;
            change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, v);
            // While any flag is still default-flagged, the 60 delay makes processDelayedTag replay
            // 0x1F0 so that those flags receive values from a flag message.
            if(tag.isDefaultFlagged(MOTION_ATTRIB_INDEX) || tag.isDefaultFlagged(TAMPER_ATTRIB_INDEX) || 
                    tag.isDefaultFlagged(PANIC_ATTRIB_INDEX) || tag.isDefaultFlagged(LOWBATT_ATTRIB_INDEX)) {   /* If any flag is still at its default, schedule a delayed update */
                enqueueTagForDelay(tag, 60, true);
            }
        }
        if(cur_payload >= MIN_FLAGS_PAYLOAD) {
            // For example, 0x1F6 sets motion (0x04) and low battery (0x02) and clears tamper
            // (0x08) and panic (0x01). Only flags being set ask for verification; clears and
            // motion are applied directly.
            boolean v = (cur_payload & 0x04) != 0;
            change = updateBoolean(tag, MOTION_ATTRIB_INDEX, v);
            v = (cur_payload & 0x08) != 0;
            change = updateBooleanVerify(tag, TAMPER_ATTRIB_INDEX, v, (verify && v)) || change;
            v = (cur_payload & 0x01) != 0;
            change = updateBooleanVerify(tag, PANIC_ATTRIB_INDEX, v, (verify && v)) || change;
            v = (cur_payload & 0x02) != 0;
            change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, (verify && v)) || change;
            if(tag.readTagAttribute(IRLOCATOR_ATTRIB_INDEX) != null) {
                found = false;
                for(int i = 0; i < PREV_PAYLOADS; i++) {
                    // The locator stays as long as at least one of the last PREV_PAYLOADS stored
                    // payloads was a locator value.
                    if((payloads[i] < MIN_FLAGS_PAYLOAD) || (payloads[i] < 0)) {
                         found = true;
                    }
                }
                if(!found) {
                    change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, null) || change;
                }
            }
            // The payload 0x1F0 has no flag set, so -1 is passed instead of a delay. Any other
            // flag payload delays the callback by the longest age-out plus RTN_DELAY, for example
            // 120 + 30 = 150.
            if(cur_payload == MIN_FLAGS_PAYLOAD) {
                enqueueTagForDelay(tag, -1);
            }
            else {
                enqueueTagForDelay(tag, tag.getLongestAgeOut() + RTN_DELAY);
            }
        }
        return change;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processDelayedTag(Tag t) {
        MantisIITag tag = (MantisIITag) t;
        if(tag.getTagLinkCount() == 0) {   /* If no longer linked, we're done */
            return;
        }
        int cnt = getTagAttributes().length;
        Object[] oldvals = new Object[cnt];
        // The snapshot is taken before the replay so that the group report can compare the old
        // values with the new ones.
        tag.readTagAttributes(oldvals, 0, cnt);
        
        // Replaying the all-clear payload at the current time clears any flag that has not been
        // refreshed, and a change is reported only when the update says something changed.
        if(tag.updateUsingPayload(MIN_FLAGS_PAYLOAD, System.currentTimeMillis())) {
            MantisIITagGroup tg = (MantisIITagGroup) tag.getTagGroup();
            tg.reportTagStatusAttributeChange(tag, oldvals);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnhPayloadVerifySupported() {
        return true;
    }
}
