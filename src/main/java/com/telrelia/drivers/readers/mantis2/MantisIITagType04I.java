/*
 * Decodes a tag variant that reports an IR locator ID plus motion, tamper, dry-contact and
 * low-battery flags, each from a single payload. Values below 0x1F0 are the ID, written as
 * three-digit octal; values from 0x1F0 up are flags. Flag payloads clear the ID once the last four
 * stored payloads are all flag payloads, and they queue the tag. processDelayedTag then replays
 * 0x1F0, the all-clear flags value, and reports any change with the values read before it.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;

public class MantisIITagType04I extends MantisIITagType {
    /**
     * Type ID of this tag type
     */
    public static final String TAGTYPEID = "mantis04I";

    private static final String[] TAGATTRIBS = 
    { 
    	"irlocator", 
    	"motion", 
    	"tamper",
    	"dryopen", 
    	"lowbattery" 
    };
    private static final String[] TAGATTRIBLABS = 
    {
    	"IR Locator", 
    	"Motion",  
    	"Tamper",
    	"Dry Contact Open",
    	"Low Battery"
    };
    private static final int IRLOCATOR_ATTRIB_INDEX = 0;
    private static final int MOTION_ATTRIB_INDEX = 1;
    private static final int TAMPER_ATTRIB_INDEX = 2;
    private static final int DRY_ATTRIB_INDEX = 3;
    private static final int LOWBATT_ATTRIB_INDEX = 4;
    private static final Object[] TAGDEFATTRIBS = 
    { 
    	null, 
    	Boolean.FALSE, 
    	Boolean.FALSE, 
    	Boolean.FALSE, 
    	Boolean.FALSE
    };

    /**
     * Boundary between ID payloads (below) and flag payloads (at or above); the value itself has
     * all four flag bits clear.
     */
    private static final int MIN_FLAGS_PAYLOAD = 0x1f0;
    private static final int PREV_PAYLOADS = 4;
    /**
     * Added to the longest age-out when a flags payload has any bit set, and doubled for the
     * queueing done while an attribute is default-flagged.
     */
    private static final int RTN_DELAY = 30;

    /**
     * Construct instance of tag type object
     */
    public MantisIITagType04I() {
        super(4, 'I', PREV_PAYLOADS);
        setLabel("RF Code Mantis II Tag - Treatment 04I");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }

    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag, MantisIIReader rdr) {
        boolean change = false;
        boolean found;
        boolean verify = false;

        if (rdr != null)
            verify = rdr.isEnhPayloadVerifyActive(tag);
        // One payload carries the whole ID and no timing check applies. For example, 5 gives
        // "005", 65 gives "101" and 0x1EF = 495 gives "757".
        if (cur_payload < MIN_FLAGS_PAYLOAD) {  /* IR Locator */
            String v = Integer.toOctalString(cur_payload);
            if (cur_payload < 8) v = "00" + v;
            else if (cur_payload < 64) v = "0" + v;

            change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, v) || change;
            /* If we are in a transitional state for any attrib, wait for complete payload */
            if (tag.isDefaultFlagged(MOTION_ATTRIB_INDEX) ||
                tag.isDefaultFlagged(TAMPER_ATTRIB_INDEX) ||
                tag.isDefaultFlagged(DRY_ATTRIB_INDEX) ||
                tag.isDefaultFlagged(LOWBATT_ATTRIB_INDEX))
                enqueueTagForDelay(tag, RTN_DELAY * 2, true);
        }
        // Flag handling ends by queueing the tag: exactly 0x1F0 uses the default delay (-1), and
        // any set flag uses the longest age-out plus 30.
        if (cur_payload >= MIN_FLAGS_PAYLOAD) {    /* Flags payload */
            // Bit 0x04 is motion, updated without verification. Tamper (0x08) and low battery
            // (0x02) request verification only when set.
            boolean v = (cur_payload & 0x04) != 0;
            change = updateBoolean(tag, MOTION_ATTRIB_INDEX, v) || change;
            v = (cur_payload & 0x08) != 0;
            change = updateBooleanVerify(tag, TAMPER_ATTRIB_INDEX, v, verify && v) || change;
            v = (cur_payload & 0x01) != 0;
            // Dry contact passes verify as is, so both open and closed readings go through the
            // verifying update.
            change = updateBooleanVerify(tag, DRY_ATTRIB_INDEX, v, verify) || change;
            v = (cur_payload & 0x02) != 0;
            change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, verify && v) || change;

            // If all four stored payloads are at or above 0x1F0, no ID has arrived among them and
            // the ID is cleared; any lower stored value keeps it.
            if (tag.readTagAttribute(IRLOCATOR_ATTRIB_INDEX) != null) {
                /* While stabilizing, leave ID */
                found = false;
                for (int i = 0; i < PREV_PAYLOADS; i++) {
                    /* Fewer than 4 low beacons ago, so leave ID */
                    if ((payloads[i] < MIN_FLAGS_PAYLOAD) || (payloads[i] < 0)) {
                        found = true;
                    }
                }
                if (!found) {
                    /* Clear IR locator ID */
                    change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, null) || change;
                }
            }

            /* If this is last of pair of flags payloads */
            if (cur_payload == MIN_FLAGS_PAYLOAD)
                enqueueTagForDelay(tag, -1);
            else
                enqueueTagForDelay(tag, (tag.getLongestAgeOut() + RTN_DELAY));
        }

        return change;
    }

    public void processDelayedTag(Tag t) {
        MantisIITag tag = (MantisIITag) t;
        // Tags with no links are skipped. Attributes are copied first so the group gets the values
        // from before the replay.
        if (tag.getTagLinkCount() == 0)
            return;
        int cnt = getTagAttributes().length;
        Object[] oldvals = new Object[cnt];
        tag.readTagAttributes(oldvals, 0, cnt);
        /* If change */
        if (tag.updateUsingPayload(MIN_FLAGS_PAYLOAD, System.currentTimeMillis())) {
            MantisIITagGroup tg = (MantisIITagGroup) tag.getTagGroup();
            tg.reportTagStatusAttributeChange(tag, oldvals);
        }
    }

    public boolean isEnhPayloadVerifySupported() {
        return true;
    }
}
