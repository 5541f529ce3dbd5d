package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;

/* Treatment 04S */
public class MantisIITagType04S extends MantisIITagType {
    /* Tag type string for 04S series */
    public static final String TAGTYPEID="mantis04S";
    /* Last proximity ID attribute - ID if last matched proximity */
    public static final String LASTPROXID_ATTRIB = "lastProxID";
    /**
     * Labels must stay in the same order as the IDs in TAGATTRIBS.
     */
    public static final String LASTPROXID_ATTRIB_LABEL = "Last Proximity ID";
    /* Last proximity match - Boolean */
    public static final String LASTPROXMATCH_ATTRIB = "lastProxMatched";
    public static final String LASTPROXMATCH_ATTRIB_LABEL = "Last Proximity Matched";
    /* Last proximity event timestamp */
    public static final String LASTPROXTS_ATTRIB = "lastProxTS";
    public static final String LASTPROXTS_ATTRIB_LABEL = "Last Proximity Timestamp";
    /* Tag attribute IDs for 04S tags */
    private static final String TAGATTRIBS[] = { "irlocator", "button0", "button1", "button2", 
        LASTPROXID_ATTRIB, LASTPROXMATCH_ATTRIB, LASTPROXTS_ATTRIB, "lowbattery" };
    /* Tag attribute labels for 04S tags */
    private static final String TAGATTRIBLABS[] = { "IR Locator", "1st Button", "2nd Button", "3rd Button",
        LASTPROXID_ATTRIB_LABEL, LASTPROXMATCH_ATTRIB_LABEL, LASTPROXTS_ATTRIB_LABEL, "Low Battery" };
    /* Attribute indices */
    private static final int IRLOCATOR_ATTRIB_INDEX = 0;
    private static final int BUTTON0_ATTRIB_INDEX = 1;
    private static final int BUTTON1_ATTRIB_INDEX = 2;
    private static final int BUTTON2_ATTRIB_INDEX = 3;
    private static final int LASTPROXID_ATTRIB_INDEX = 4;
    private static final int LASTPROXMATCH_ATTRIB_INDEX = 5;
    private static final int LASTPROXTS_ATTRIB_INDEX = 6;
    private static final int LOWBATT_ATTRIB_INDEX = 7;
    /* Initial values for tag attributes */
    private static final Object TAGDEFATTRIBS[] = { null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                            null, Boolean.FALSE, null, Boolean.FALSE };
    /* Minimum flags payload */
    private static final int MIN_FLAGS_PAYLOAD=0x01F0;
    /* Number of previous payloads needed to process this payload */
    private static final int PREV_PAYLOAD_CNT = 4;
    /* Return-to-false delay time (seconds) */
    private static final int RTN_DELAY = 60;
    /* Maximum high/low difference */ 
    private static final int MAX_HIGH_LOW_PERIOD = 5000;
    /* Duplicate proximity event period */
    private static final int DUPLICATE_PROX_EVENT_PERIOD = 4000;
    /* No state needed for this tag type */
    /* Constructor */
    public MantisIITagType04S() {
        super(4, 'S', PREV_PAYLOAD_CNT);
        setLabel("RF Code Mantis II Tag - Treatment 04S");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }
    
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes,
                    MantisIITag tag, MantisIIReader rdr) {
        boolean change = false;
        
        boolean verify = false;
        if (rdr != null) {
            verify = rdr.isEnhPayloadVerifyActive(tag);
        }
        
        // Bits 7 and 8 select the payload kind: 1 is the low half of the IR locator; 3 is either
        // flags or the low half of a proximity ID.
        switch ((cur_payload >> 7) & 0x03) {
        /* Low byte of IR locator */
        case 1:
            // The high half must have bits 7 and up clear and must have arrived within
            // MAX_HIGH_LOW_PERIOD ms, or the halves are not combined.
            if (((payloads[0] >> 7) == 0) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD)) {
                // Two 7-bit halves make a 14-bit code from 0 to 0x3FFF.
                int ir = ((payloads[0] & 0x07F) << 7) + (cur_payload & 0x7F);
                String v = "";
                // Codes 0x3E00 to 0x3FEF map to octal strings padded to three digits. For example
                // 0x3E0A gives "012".
                if ((ir >= 0x3E00) && (ir <= 0x3FEF)) { /* If value is octal value (off by 3E00) */
                    ir = ir - 0x3E00;
                    v = Integer.toOctalString(ir);
                    if (ir < 8) {
                        v = "00" + v;
                    }
                    else if (ir < 64) {
                        v = "0" + v;
                    }
                }
                else if (ir == 0) { /* If no value, just set to zero */
                    v = "000";
                }
                else if ((ir >= 1) && (ir <= 9999)) {
                    // Decimal codes are padded to four digits. For example 42 gives "0042".
                    v = Integer.toString(ir);
                    if (ir < 10) {
                        v = "000" + v;
                    }
                    else if (ir < 100) {
                        v = "00" + v;
                    }
                    else if (ir < 1000) {
                        v = "0" + v;
                    }
                }
                // Codes outside every range above store an empty string, not null.
                change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, v) || change;
                /* If any of our button events are enabled, add tag to delay */
                if (tag.isDefaultFlagged(BUTTON0_ATTRIB_INDEX) || tag.isDefaultFlagged(BUTTON1_ATTRIB_INDEX) ||
                        tag.isDefaultFlagged(BUTTON2_ATTRIB_INDEX) || tag.isDefaultFlagged(LOWBATT_ATTRIB_INDEX)) {
                    // Each IR reading pushes the delayed reset out to twice RTN_DELAY, as long as
                    // any button or low-battery event is flagged.
                    enqueueTagForDelay(tag, RTN_DELAY*2, true); 
                }
            }
            break;
        /* Flags payload */
        case 3:
            // A payload of MIN_FLAGS_PAYLOAD or more is a flags payload. Anything lower in this
            // case can only be the low half of a proximity ID.
            if (cur_payload >= MIN_FLAGS_PAYLOAD) {
                boolean vv;
                vv = (cur_payload & 0x01) != 0;
                change = updateBooleanVerify(tag, BUTTON0_ATTRIB_INDEX, vv, verify && vv) || change;
                vv = (cur_payload & 0x04) != 0;
                change = updateBooleanVerify(tag, BUTTON1_ATTRIB_INDEX, vv, verify && vv) || change;
                vv = (cur_payload & 0x08) != 0;
                change = updateBooleanVerify(tag, BUTTON2_ATTRIB_INDEX, vv, verify && vv) || change;
                vv = (cur_payload & 0x02) != 0;
                change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, vv, verify && vv) || change;
                
                // If all four previous payloads were flags, no IR half has arrived recently, so
                // the IR locator is cleared to null.
                if (tag.readTagAttribute(IRLOCATOR_ATTRIB_INDEX) != null) { /* If irlocator set */
                    boolean found = false;
                    for (int i = 0; i < PREV_PAYLOAD_CNT; i++)
                        if ((payloads[i] < MIN_FLAGS_PAYLOAD) || (payloads[i] < 0)) {
                            found = true;
                        }
                    if (!found) {
                        change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, null) || change;
                    }
                }
                if (cur_payload == MIN_FLAGS_PAYLOAD) { /* If no flags set */
                    // When no flag bits are set, the pending delay is cancelled, since nothing
                    // needs returning to false.
                    enqueueTagForDelay(tag, -1);
                }
                else {
                    // When any flag is set, the reset to all-clear is scheduled RTN_DELAY after
                    // the longest age-out.
                    enqueueTagForDelay(tag, tag.getLongestAgeOut() + RTN_DELAY);
                }
            }
            /* If low byte of proximity ID */
            else if (((payloads[0] >> 7) == 2) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD)) {
                // The high half supplies 6 ID bits (1 to 6) and the current payload supplies the
                // upper 7 bits. Bit 0 of the high half is the grant flag.
                int prox = ((payloads[0] & 0x07E) >> 1) + ((cur_payload & 0x7F) << 6);
                String proxcode = Integer.toString(prox);
                if (prox < 10) {
                    proxcode = "000" + proxcode;
                }
                else if (prox < 100) {
                    proxcode = "00" + proxcode;
                }
                else if (prox < 1000) {
                    proxcode = "0" + proxcode;
                }
                boolean grant = (payloads[0] & 0x01) != 0;
                // The event time is taken from when the high half arrived, not the current
                // payload.
                long ts = payloadtimes[0];
                /* Update the last proximity ID event and match */
                boolean proxchg = updateString(tag, LASTPROXID_ATTRIB_INDEX, proxcode);
                proxchg = updateBoolean(tag, LASTPROXMATCH_ATTRIB_INDEX, grant) || proxchg;
                Long lastts = (Long) tag.readTagAttribute(LASTPROXTS_ATTRIB_INDEX);
                /* If new ID or period since last event is sufficient, accept as new event */
                if (proxchg || (lastts == null) ||
                                ((ts - lastts) > DUPLICATE_PROX_EVENT_PERIOD)) {
                    change = updateLong(tag, LASTPROXTS_ATTRIB_INDEX, ts) || change;
                }
                // A change to the ID or match is still reported even when the timestamp is kept.
                change = change || proxchg;
            }
            break;
        }
        
        return change;
    }

    @Override
    public void processDelayedTag(Tag t) {
        MantisIITag tag = (MantisIITag) t;
        /* If we haven't seen any data from it yet, skip it (don't post it) */
        if (tag.getTagLinkCount() == 0) return;

        int cnt = getTagAttributes().length;
        /* If no flag payload data since given number of timeouts, do timeout */
        Object[] oldvals = new Object[cnt];
        // Old values are captured before the update so the change report can show both before and
        // after.
        tag.readTagAttributes(oldvals, 0, cnt);
        
        // Feeding in a synthetic empty flags payload clears all buttons and low battery through
        // the normal parse path.
        if (tag.updateUsingPayload(MIN_FLAGS_PAYLOAD, System.currentTimeMillis())) {
            MantisIITagGroup tg = (MantisIITagGroup) tag.getTagGroup();
            tg.reportTagStatusAttributeChange(tag, oldvals);   /* Notify that value changed */
        }
    }
    
    @Override
    public boolean isEnhPayloadVerifySupported() {
        return true;
    }
}
