package com.telrelia.drivers.readers.mantis2;

import java.util.Map;

/* Treatment 04P */
public class MantisIITagType04P extends MantisIITagType {
    /* Tag type string for 04P series */
    public static final String TAGTYPEID="mantis04P";
    /* Tag attribute IDs for 04P tags */
    private static final String TAGATTRIBS[] = { "diffpress", "avgdiffpress", "lowbattery" };
    /* Tag attribute labels */
    private static final String TAGATTRIBLABS[] = { "Differential Pressure (Pa)", 
        "Average Differential Pressure (Pa)", "Low Battery" };
    /* Index of differential pressure attribute in series */
    private static final int DIFFPRESS_ATTRIB_INDEX = 0;
    /* Index of average differential pressure attribute in series */
    private static final int AVGDIFFPRESS_ATTRIB_INDEX = 1;
    /* Attribute ID for 'n minutes' average period */
    public static final String TAGTYPEATTRIB_AVGPERIOD = "avgperiod";
    /* Index of low battery attribute in series */
    private static final int LOWBATT_ATTRIB_INDEX = 2;
    /* Initial values for tag attributes */
    private static final Object TAGDEFATTRIBS[] = { null, null, Boolean.FALSE };
    /* Tracking state */
    private static class OurTagState implements MantisIITag.MantisIITagState {
        /**
         * Time of the last accepted pressure reading; zero means no reading yet, so the next one
         * seeds the average instead of blending into it.
         */
        long last_reading_ts;
        /**
         * Running average in pascals, kept unrounded so rounding for display does not build up
         * error over many readings.
         */
        double avg_accum;
        
        public void cleanupTag(MantisIITag t) {}
    }
    /* Number of previous payloads needed to process this payload */
    private static final int PREV_PAYLOAD_CNT = 1;
    /* Maximum high/low difference */ 
    private static final int MAX_HIGH_LOW_PERIOD = 20000;
    /* Maximum unverified delta for pressure */
    private static final double MAX_UNVERIFIED_PRESS_DELTA = 20.0;
    /* Constructor */
    public MantisIITagType04P() {
        super(4, 'P', PREV_PAYLOAD_CNT, new String[] { TAGTYPEATTRIB_AVGPERIOD });
        setLabel("RF Code Mantis II Tag - Treatment 04P");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
        /* Update default values for group attributes */
        Map<String,Object> defs = getTagGroupDefaultAttributes();
        // Must stay equal to DEFAULT_AVG_PERIOD, which parsePayload falls back to when the group
        // value is missing or not an Integer.
        defs.put(TAGTYPEATTRIB_AVGPERIOD, DEFAULT_AVG_PERIOD);  /* Default to ten minutes */
        setTagGroupDefaultAttributes(defs);
    }
    /* Default average period */
    private static final int DEFAULT_AVG_PERIOD = 10;  /* Default 10 minutes */
    
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes,
                MantisIITag tag, MantisIIReader rdr) {
        boolean change = false;
        
        boolean verify = false;
        if (rdr != null) {
            verify = rdr.isEnhPayloadVerifyActive(tag);
        }
        
        OurTagState ts = (OurTagState) tag.getTagState();
        if (ts == null) {   /* If no state yet, create it */
            ts = new OurTagState();
            tag.setTagState(ts);
        }

        /* Flags payload */
        if (cur_payload < 256) {
            if ((payloads[0] >= 256) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD)) {
                // Payloads of 256 or more carry the high byte and smaller ones the low byte. The
                // pair is only combined if the high byte came less than MAX_HIGH_LOW_PERIOD
                // before, so halves from different readings are not mixed.
                int v = ((payloads[0] & 0xFF) << 8) | (cur_payload &0xFF);
                // The top 12 of the 16 bits hold the value; the low four bits are dropped.
                v = v >> 4;
                // Sign-extends the 12-bit two's complement value. For example 0xFFF becomes -1 and
                // 0x800 becomes -2048.
                if (v > 2047) v = v | 0xFFFFF000;
                
                // Raw counts are divided by 3.75 and rounded to 0.1 Pa. For example 75 counts
                // gives 20.0 Pa and -1 gives -0.3 Pa.
                double dpress = Math.round(10.0 * v / 3.75) / 10.0;
                change = updateDoubleVerify(tag, DIFFPRESS_ATTRIB_INDEX, dpress, verify, MAX_UNVERIFIED_PRESS_DELTA) || change;
                /* Now, compute running average */
                if (ts.last_reading_ts != 0) {
                    // A gap longer than the period counts as the period, so the old average then
                    // gets no weight (never a negative one) and the average is the new reading.
                    long difftime = cur_timestamp - ts.last_reading_ts;
                    long avgtc = DEFAULT_AVG_PERIOD * 60000L;
                    /* Decode average period from tag groups attributes */
                    Object tc = tag.getTagGroup().getTagGroupAttributes().get(TAGTYPEATTRIB_AVGPERIOD);
                    if ((tc != null) && (tc instanceof Integer))
                        avgtc = 60000 * ((Integer)tc);
                    if (difftime > avgtc)
                        difftime = avgtc;

                    /* Exponential averaging */
                    ts.avg_accum = ((ts.avg_accum * (avgtc - difftime)) + (dpress * difftime)) / avgtc;
                }
                else {  /* First one */
                    /* Initialize averages */
                    ts.avg_accum = dpress;
                }
                // Set on every paired reading, including the first, so the next gap is measured
                // from here.
                ts.last_reading_ts = cur_timestamp;
                
                change = updateDoubleVerify(tag, AVGDIFFPRESS_ATTRIB_INDEX,
                                Math.round(10.0 * ts.avg_accum) / 10.0, verify, MAX_UNVERIFIED_PRESS_DELTA) || change;
            }
            /* Low battery bit */
            boolean vv = (cur_payload & 0x02) != 0;
            // Verification is only requested when the bit is set, so clearing low battery is never
            // held back.
            change = updateBooleanVerify(tag,LOWBATT_ATTRIB_INDEX, vv, verify && vv) || change;
        }
        
        return change;
    }
    
    @Override
    public boolean isEnhPayloadVerifySupported() {
        return true;
    }
}
