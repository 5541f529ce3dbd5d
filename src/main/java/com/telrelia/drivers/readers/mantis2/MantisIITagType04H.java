/*
 * Decodes a tag variant that reports an IR locator ID plus motion, tamper, panic and low-battery
 * flags. An ID arrives as a pair: a payload below 0x80, then one in 0x80-0xFF. It is formatted as
 * a three-digit octal or four-digit decimal string. Flag payloads (0x180-0x1FF) set the four
 * booleans and clear the ID once the last four stored payloads are all flag payloads. Flag
 * payloads also queue the tag, and processDelayedTag replays 0x180, the all-clear flags value,
 * reporting changes with the values read before the replay.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;

public class MantisIITagType04H extends MantisIITagType {
    /**
     * Type ID of this tag type
     */
    public static final String TAGTYPEID = "mantis04H";
    private static final String[] TAGATTRIBS = 
    { 
    	"irlocator", 
    	"motion", 
    	"tamper",
    	"panic", 
    	"lowbattery" 
    };
    private static final String[] TAGATTRIBLABS = 
    {
    	"IR Locator", 
    	"Motion",  
    	"Tamper",
    	"Panic",
    	"Low Battery"
    };
    private static final int IRLOCATOR_ATTRIB_INDEX = 0;
    private static final int MOTION_ATTRIB_INDEX = 1;
    private static final int TAMPER_ATTRIB_INDEX = 2;
    private static final int PANIC_ATTRIB_INDEX = 3;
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
     * Smallest flags payload, with all four flag bits clear; it is also the bound that separates
     * flag payloads from ID payloads in the clearing check.
     */
    private static final int MIN_FLAGS_PAYLOAD = 0x180;
    /**
     * Four payloads are kept, so the ID survives until four stored payloads in a row are flag
     * payloads.
     */
    private static final int PREV_PAYLOAD_CNT = 4;
    private static final int RTN_DELAY = 60;
    private static final int MAX_HIGH_LOW_PERIOD = 20000;

    /**
     * Construct instance of tag type object
     */
    public MantisIITagType04H() {
        super(4, 'H', PREV_PAYLOAD_CNT);
        setLabel("RF Code Mantis II Tag - Treatment 04H");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }

    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag, MantisIIReader rdr) {
        boolean change = false;
        boolean verify = false;

        if (rdr != null)
            verify = rdr.isEnhPayloadVerifyActive(tag);
        // Bits 8 and 7 select the kind: 1 is the second half of an ID pair and 3 is flags; 0 and 2
        // make no change here.
        switch ((cur_payload >> 7) & 3) {
            case 1:                     /* IR Locator ID */
                if (((payloads[0] >> 7) == 0) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD)) {
                    /* Decode value - octal + base */
                    int ir = ((payloads[0] & 0x7f) << 7) | (cur_payload & 0x7f);
                    String v = "";
                    
                    // Values 15872-16367 map to 0-495 shown in octal padded to three digits: 15882
                    // gives 10, octal "12", shown as "012". Values 1-9999 are decimal padded to
                    // four digits, so 42 gives "0042", and 0 gives "000". Any other value leaves
                    // the empty string.
                    if ((ir >= 15872) && (ir <= 16367)) {
                        ir -= 15872;
                        v = Integer.toOctalString(ir);
                        if (ir < 8) v = "00" + v;
                        else if (ir < 64) v = "0" + v;
                    }
                    else if (ir == 0) v = "000";
                    else if ((ir >= 1) && (ir <= 9999)) {
                        v = Integer.toString(ir);
                        if (ir < 10) v = "000" + v;
                        else if (ir < 100) v = "00" + v;
                        else if (ir < 1000) v = "0" + v;
                    }

                    change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, v) || change;
                    /* If we are in a transitional state for any attrib, wait for complete payload */
                    if (tag.isDefaultFlagged(MOTION_ATTRIB_INDEX) ||
                        tag.isDefaultFlagged(TAMPER_ATTRIB_INDEX) ||
                        tag.isDefaultFlagged(PANIC_ATTRIB_INDEX) ||
                        tag.isDefaultFlagged(LOWBATT_ATTRIB_INDEX))
                        enqueueTagForDelay(tag, RTN_DELAY * 2, true);
                }
                break;

            case 3:                     /* Flag payload */
                // Bit 0x04 is motion, updated without verification. Bits 0x08 tamper, 0x01 panic
                // and 0x02 low battery request verification only when set.
                boolean vv = (cur_payload & 0x04) != 0;
                change = updateBoolean(tag, MOTION_ATTRIB_INDEX, vv) || change;
                vv = (cur_payload & 0x08) != 0;
                change = updateBooleanVerify(tag, TAMPER_ATTRIB_INDEX, vv, verify && vv) || change;
                vv = (cur_payload & 0x01) != 0;
                change = updateBooleanVerify(tag, PANIC_ATTRIB_INDEX, vv, verify && vv) || change;
                vv = (cur_payload & 0x02) != 0;
                change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, vv, verify && vv) || change;

                // After this check, the exact value 0x180 (no flags set) queues the tag with the
                // default delay. Any other flags payload queues it for the longest age-out plus
                // 60.
                if (tag.readTagAttribute(IRLOCATOR_ATTRIB_INDEX) != null) {
                    /* While stabilizing, leave ID */
                    boolean found = false;
                    // A stored value below 0x180 is a non-flag payload, so the ID is kept. For
                    // example, 0x180, 0x184, 0x180, 0x0A5 keeps it, while four flag payloads clear
                    // it.
                    for (int i = 0; i < PREV_PAYLOAD_CNT; i++) {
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
                    enqueueTagForDelay(tag, (tag.getLongestAgeOut() + RTN_DELAY));	/* Delay longer than age-out */
                break;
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
            // Reached only when replaying 0x180 changed an attribute, such as clearing a set flag
            // or the ID.
            MantisIITagGroup tg = (MantisIITagGroup) tag.getTagGroup();
            tg.reportTagStatusAttributeChange(tag, oldvals);
        }
    }

    public boolean isEnhPayloadVerifySupported() {
        return true;
    }
}
