/*
 * Decodes Treatment 04T Mantis II tag payloads into an IR locator, a proximity ID, two activation
 * inputs with per-channel counters, match flags and timestamps, a counter start time and a low
 * battery flag. Some values come in several parts: parsePayload joins the current payload with
 * payloads[0] and payloads[1], and uses those parts only if their payloadtimes fall inside a time
 * window. A per-tag OurTagState is created on the first parsed payload and keeps the counter
 * baselines and totals between calls. processDelayedTag does nothing, so no attribute here is
 * cleared by a timeout.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;

/* Treatment 04T */
public class MantisIITagType04T extends MantisIITagType {
    /* Tag type string for 04T series */
    public static final String TAGTYPEID="mantis04T";
    /* Proximity ID attribute - ID if last matched proximity */
    public static final String PROXID_ATTRIB = "proxID";
    public static final String PROXID_ATTRIB_LABEL = "Proximity ID";
    /* Last proximity match 1 */
    public static final String LASTPROXMATCH1_ATTRIB = "lastProxMatched1";
    public static final String LASTPROXMATCH1_ATTRIB_LABEL = "Last Proximity Matched #1";
    /* Last proximity match 2 */
    public static final String LASTPROXMATCH2_ATTRIB = "lastProxMatched2";
    public static final String LASTPROXMATCH2_ATTRIB_LABEL = "Last Proximity Matched #2";
    /* Last activation 1 */
    public static final String LASTACTTS1_ATTRIB = "lastActTS1";
    public static final String LASTACTTS1_ATTRIB_LABEL = "Last Activation Timestamp #1";
    /* Last activation 2 */
    public static final String LASTACTTS2_ATTRIB = "lastActTS2";
    public static final String LASTACTTS2_ATTRIB_LABEL = "Last Activation Timestamp #2";
    /* Proximity #1 count */
    public static final String ACTCOUNT1_ATTRIB = "actCount1";
    public static final String ACTCOUNT1_ATTRIB_LABEL = "Activation Counter #1";
    /* Proximity #2 count */
    public static final String ACTCOUNT2_ATTRIB = "actCount2";
    public static final String ACTCOUNT2_ATTRIB_LABEL = "Activation Counter #2";
    /* Counter start timestamp */
    public static final String ACTCOUNTTS_ATTRIB = "actCountTS";
    public static final String ACTCOUNTTS_ATTRIB_LABEL = "Counter Start Timestamp";
    /* Activation #1 input */
    public static final String ACTINPUT1_ATTRIB = "actInput1";
    public static final String ACTINPUT1_ATTRIB_LABEL = "Activation Input #1";
    /* Activation #2 input */
    public static final String ACTINPUT2_ATTRIB = "actInput2";
    public static final String ACTINPUT2_ATTRIB_LABEL = "Activation Input #2";

    /* Tag attribute IDs for 04T tags */
    private static final String TAGATTRIBS[] = { "irlocator", PROXID_ATTRIB, 
        ACTCOUNT1_ATTRIB, ACTINPUT1_ATTRIB, LASTACTTS1_ATTRIB, LASTPROXMATCH1_ATTRIB, 
        ACTCOUNT2_ATTRIB, ACTINPUT2_ATTRIB, LASTACTTS2_ATTRIB, LASTPROXMATCH2_ATTRIB, 
        ACTCOUNTTS_ATTRIB, "lowbattery" };
    /* Tag attribute labels for 04T tags */
    private static final String TAGATTRIBLABS[] = { "IR Locator", PROXID_ATTRIB_LABEL, 
        ACTCOUNT1_ATTRIB_LABEL, ACTINPUT1_ATTRIB_LABEL, LASTACTTS1_ATTRIB_LABEL, LASTPROXMATCH1_ATTRIB_LABEL, 
        ACTCOUNT2_ATTRIB_LABEL, ACTINPUT2_ATTRIB_LABEL, LASTACTTS2_ATTRIB_LABEL, LASTPROXMATCH2_ATTRIB_LABEL, 
        ACTCOUNTTS_ATTRIB_LABEL, "Low Battery" };
    /* Attribute indices */
    private static final int IRLOCATOR_ATTRIB_INDEX = 0;
    /**
     * Each index must match the position of its ID in TAGATTRIBS, TAGATTRIBLABS and TAGDEFATTRIBS,
     * so reordering one array without the others would put values under the wrong attribute.
     */
    private static final int PROXID_ATTRIB_INDEX = 1;
    private static final int ACTCOUNT1_ATTRIB_INDEX = 2;
    private static final int ACTINPUT1_ATTRIB_INDEX = 3;
    private static final int LASTACTTS1_ATTRIB_INDEX = 4;
    private static final int LASTPROXMATCH1_ATTRIB_INDEX = 5;
    private static final int ACTCOUNT2_ATTRIB_INDEX = 6;
    private static final int ACTINPUT2_ATTRIB_INDEX = 7;
    private static final int LASTACTTS2_ATTRIB_INDEX = 8;
    private static final int LASTPROXMATCH2_ATTRIB_INDEX = 9;
    private static final int ACTCOUNTTS_ATTRIB_INDEX = 10;
    private static final int LOWBATT_ATTRIB_INDEX = 11;
    /* Initial values for tag attributes */
    private static final Object TAGDEFATTRIBS[] = { null, null, 
        null, null, null, null, null, null, null, null, null, Boolean.FALSE };
    /* Minimum flags payload */
    private static final int MIN_FLAGS_PAYLOAD=0x01F0;
    /* Number of previous payloads needed to process this payload */
    private static final int PREV_PAYLOAD_CNT = 4;
    /* Return-to-false delay time (seconds) */
    private static final int RTN_DELAY = 120;
    /* Maximum high/low difference */ 
    private static final int MAX_HIGH_LOW_PERIOD = 15000;
    /* Tracking state */
    private static class OurTagState implements MantisIITag.MantisIITagState {
        /**
         * Set once, from the timestamp of the first payload parsed for the tag, and later reported
         * as the counter start time.
         */
        long init_ts; /* Initial timestamp */
        /**
         * Running activation totals, indexed by channel (chid 0 or 1).
         */
        long[] input_accum = new long[2];
        /**
         * Last 4-bit counter value seen on each channel, used to work out how many activations
         * happened since.
         */
        int[] input_lastcnt = new int[2];
        
        public OurTagState(long ts) {
            init_ts = ts;
            // A negative value makes the first counter on a channel set a baseline and add nothing
            // to the total.
            input_lastcnt[0] = input_lastcnt[1] = -1;  /* No counter value yet */
        }
        public void cleanupTag(MantisIITag t) {}
    }

    
    
    /* Constructor */
    public MantisIITagType04T() {
        super(4, 'T', PREV_PAYLOAD_CNT);
        setLabel("RF Code Mantis II Tag - Treatment 04T");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }
    
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes,
                    MantisIITag tag, MantisIIReader rdr) {
        boolean change = false;
        
        // Verification can be on only when a reader is given; with a null reader every update is
        // unverified.
        boolean verify = false;
        if (rdr != null) {
            verify = rdr.isEnhPayloadVerifyActive(tag);
        }
        
        // Because the state is created here, init_ts is the timestamp of the first payload of any
        // kind.
        OurTagState ts = (OurTagState) tag.getTagState();
        if (ts == null) {   /* If no state yet, create it */
            ts = new OurTagState(cur_timestamp);
            tag.setTagState(ts);
        }

        // Bits 7-8 choose the payload kind: 1 is the low part of the IR locator, 3 is an event or
        // activity payload, and 0 and 2 change nothing here but are read later as earlier parts
        // through payloads[0] and payloads[1].
        switch ((cur_payload >> 7) & 0x03) {
        /* Low byte of IR locator */
        case 1:
            // The high part must be the previous payload (bits 7 and up zero) and must be less
            // than 15 seconds old.
            if (((payloads[0] >> 7) == 0) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD)) {
                // Two 7-bit parts form a 14-bit value, for example payloads[0]=0x7C with low bits
                // 0x05 gives 0x3E05.
                int ir = ((payloads[0] & 0x07F) << 7) + (cur_payload & 0x7F);
                String v = "";
                // This range maps to 0..495 and is shown as octal padded to three digits, so
                // 0x3E05 gives 5 and then "005".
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
                change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, v) || change;
            }
            break;
        /* Event payload */
        case 3:
            // Inside case 3, a clear bit 6 marks an event payload and a set bit 6 marks an
            // activity code.
            if ((cur_payload & 0x01C0) == 0x0180) {
                // The proximity ID needs payloads[0] with bits 6 and up equal to 5 within 15
                // seconds, and payloads[1] with bits 6 and up equal to 4 within 30 seconds.
                if (((payloads[0] >> 6) == 5) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD) && 
                    ((payloads[1] >> 6) == 4) && ((cur_timestamp - payloadtimes[1]) < (MAX_HIGH_LOW_PERIOD*2))) { /* If valid Proximity code */
                    // Bits 0-4 come from bits 1-5 of payloads[1], bits 5-10 from bits 0-5 of
                    // payloads[0], and bits 11-12 from bits 4-5 of the current payload, giving at
                    // most 8191.
                    int prox = (payloads[1] >> 1) & 0x1F;
                    prox |= (payloads[0] << 5) & 0x07E0;
                    prox |= (cur_payload << 7) & 0x1800;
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
                    change = updateString(tag, PROXID_ATTRIB_INDEX, proxcode) || change;
                }
                /* Activation input bits */
                change = updateBoolean(tag, ACTINPUT1_ATTRIB_INDEX, (cur_payload & 0x01) != 0) || change;
                change = updateBoolean(tag, ACTINPUT2_ATTRIB_INDEX, (cur_payload & 0x02) != 0) || change;
                // Verification is asked for only when the low battery bit is set.
                change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, (cur_payload & 0x04) != 0, verify && ((cur_payload & 0x04) != 0)) || change;
            }
            else {  /* Other activity code */
                /* Counter start time is when tracking of this tag began */
                change = updateLong(tag, ACTCOUNTTS_ATTRIB_INDEX, ts.init_ts) || change;
                // Bit 4 is the match flag, bits 0-3 a 4-bit counter, and bit 5 the channel.
                boolean grant = (cur_payload & 0x10) != 0;
                int cnt = (cur_payload & 0x0F);
                int chid = (cur_payload  & 0x20) >> 5;
                boolean dup = false;
                if (ts.input_lastcnt[chid] < 0) {
                    ts.input_accum[chid] = 0;
                }
                else if (cnt == ts.input_lastcnt[chid]) {
                    dup = true;
                }
                else {
                    // The modulo handles the 4-bit wraparound: a last count of 14 and a new count
                    // of 2 add (16+2-14)%16 = 4.
                    ts.input_accum[chid] = ts.input_accum[chid] + ((16 + cnt - ts.input_lastcnt[chid]) % 16);
                }
                // Saved on every path, including the baseline and duplicate cases, so the next
                // delta is measured from this count.
                ts.input_lastcnt[chid] = cnt;
                
                if (chid == 0) {
                    change = updateBoolean(tag, LASTPROXMATCH1_ATTRIB_INDEX, grant) || change;
                    if (!dup) {
                        change = updateLong(tag, LASTACTTS1_ATTRIB_INDEX, cur_timestamp) || change;
                        change = updateLong(tag, ACTCOUNT1_ATTRIB_INDEX, ts.input_accum[0]) || change;
                    }
                }
                else {
                    change = updateBoolean(tag, LASTPROXMATCH2_ATTRIB_INDEX, grant) || change;
                    if (!dup) {
                        change = updateLong(tag, LASTACTTS2_ATTRIB_INDEX, cur_timestamp) || change;
                        change = updateLong(tag, ACTCOUNT2_ATTRIB_INDEX, ts.input_accum[1]) || change;
                    }
                }                
            }
            break;
        }
        return change;
    }

    @Override
    public void processDelayedTag(Tag t) {
        /* No timeout needing... other than counts, which are cumulative */
    }
    
    /**
     * Reports support for enhanced verification, which parsePayload checks through
     * rdr.isEnhPayloadVerifyActive.
     */
    @Override
    public boolean isEnhPayloadVerifySupported() {
        return true;
    }
}
