/*
 * Decodes Mantis II treatment 04D temperature-sensor payloads. A high byte (0x100 and above)
 * followed soon by a low byte forms a 16-bit reading, which becomes a temperature rounded to 0.1.
 * Two small low values close together mark the sensor as disconnected, and bit 0x02 of each low
 * byte gives low battery. Per-tag OurTagState counts completed readings over a window of
 * MSGCOUNT_PERIOD to derive a message-loss percentage.
 */
package com.telrelia.drivers.readers.mantis2;

/**
 * Implements the Mantis II treatment 04D tag type
 */
public class MantisIITagType04D extends MantisIITagType {
    /** tag type identifier string */
    public static final String TAGTYPEID = "mantis04D";
    
    private static final String[] TAGATTRIBS =
    { "temp", "lowbattery", "disconnect", "msgLoss" };
    private static final String[] TAGATTRIBLABS =
    { "Temperature (C)", "Low Battery", "Sensor Disconnected", "Message Loss Rate(%)" };
    private static final int TEMPERATURE_ATTRIB_INDEX = 0;
    private static final int LOWBATT_ATTRIB_INDEX = 1;
    private static final int SENSORDISCONNECT_ATTRIB_INDEX = 2;
    private static final int MSGLOSS_ATTRIB_INDEX = 3;
    private static final Object[] TAGDEFATTRIBS = 
    { null, Boolean.FALSE, Boolean.FALSE, null };
    
    private static final int PREV_PAYLOAD_CNT = 1;
    /**
     * The high and low halves must arrive less than this many timestamp units apart, and the same
     * bound applies to a disconnect pair.
     */
    private static final int MAX_HIGH_LOW_PERIOD = 18000;
    private static final int MIN_PERIOD = 5000;
    private static final double MAX_UNVERIFIED_TMP_DELTA = 2.0;
    private static final int MSGCOUNT_PERIOD = 3600000;
    private static final int NOMINAL_BEACON_PERIOD = 10050;
    
    /**
     * This per-tag state is kept on the tag through setTagState and holds the start of the current
     * counting window and the readings completed within it.
     */
    private static class OurTagState implements MantisIITag.MantisIITagState {
        long start_ts;
        int msg_count;

        public OurTagState(long ts) {
            start_ts = ts;
        }

		@Override
		public void cleanupTag(MantisIITag t) {
		}
    }
    /**
     * Construct tag type
     */
    public MantisIITagType04D() {
        super(4, 'D', PREV_PAYLOAD_CNT);
        setLabel("RF Code Mantis II Tag - Treatment 04D");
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
        boolean verify = false;
        
        if(rdr != null) {
            verify = rdr.isEnhPayloadVerifyActive(tag);
        }
        // The first payload seen for a tag opens the counting window at that payload's timestamp.
        OurTagState ts = (OurTagState) tag.getTagState();
        if(ts == null) {
            ts = new OurTagState(cur_timestamp);
            tag.setTagState(ts);
        }
        /* If value message */
        if(cur_payload < 0x100) {
            Boolean unplugged = null;
            /* Low byte following a recent high byte: combine them into a 16-bit reading */
            if((payloads[0] >= 0x100) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD)) {
                int v = ((payloads[0] & 0xFF) << 8) | (cur_payload & 0xFF);
                
                // The top 12 bits form a two's-complement count of 0.0625-degree steps, so values
                // above 2047 are negative and their upper bits are filled in.
                v = (v >> 4);
                if(v > 2047) {
                    v |= 0xFFFFF000;
                }
                // For example, high 0x119 and low 0x90 give 0x1990, which shifts to 409, and
                // round(255.625)/10 = 25.6. Likewise 0xFF00 gives 4080, which sign-extends to -16,
                // so the result is -1.0.
                double tmp = Math.round(0.625 * v)/10.0;
                change = updateDoubleVerify(tag, TEMPERATURE_ATTRIB_INDEX, tmp, verify, MAX_UNVERIFIED_TMP_DELTA);
                unplugged = false;
                // Only complete readings are counted, and each one needs two messages, which is
                // why the count is doubled below.
                ts.msg_count++;
            }
            /* Two small low values in a row mark a disconnected sensor */
            else if((payloads[0] < 0x0F) && (cur_payload < 0x0F) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD) && ((cur_timestamp - payloadtimes[0]) >= MIN_PERIOD)) {
                // The two small values must also be at least MIN_PERIOD apart, so two messages
                // closer together than that do not mark a disconnect.
                unplugged = true;
                change = updateNullVerify(tag, TEMPERATURE_ATTRIB_INDEX, verify);
            }
            // Low battery is read from every payload below 0x100, including the low half of a
            // reading.
            boolean vv = ((cur_payload & 0x02) != 0);
            change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, vv, (verify && vv)) || change;
            // The disconnect flag changes only when this message either completed a reading
            // (false) or matched the disconnect pattern (true).
            if(unplugged != null) {
                change = updateBooleanVerify(tag, SENSORDISCONNECT_ATTRIB_INDEX, unplugged, (verify && unplugged)) || change;
            }
            // This refreshes the stored time of a repeated value once more than MIN_PERIOD has
            // passed, so that the next gap is measured from this repeat.
            if((payloads[0] == cur_payload) && ((cur_timestamp - payloadtimes[0]) > MIN_PERIOD)) {
                payloadtimes[0] = cur_timestamp;
            }
        }
        // For example, exp_count is 3600000 / 10050 = 358 by integer division. Then 170 readings
        // give 340 messages, and round(100 * 18 / 358) = 5 percent, clamped to the range 0 to 100.
        // After that the window restarts.
        if(ts.start_ts < (cur_timestamp - MSGCOUNT_PERIOD)) {
            int act_count = 2 * ts.msg_count;
            int exp_count = MSGCOUNT_PERIOD / NOMINAL_BEACON_PERIOD;
            double pctloss = Math.round(100.0 * (exp_count - act_count)/exp_count);
            if(pctloss < 0.0) pctloss = 0.0;
            if(pctloss > 100.0) pctloss = 100.0;
            change = updateDouble(tag, MSGLOSS_ATTRIB_INDEX, pctloss) || change;
            ts.start_ts = cur_timestamp;
            ts.msg_count = 0;
        }
        return change;
    }

	@Override
	public boolean verboseBeaconsRequired() {
		return true;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnhPayloadVerifySupported() {
        return true;
    }
}
