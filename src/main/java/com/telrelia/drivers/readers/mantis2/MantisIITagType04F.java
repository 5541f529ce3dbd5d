/*
 * Decodes a temperature and humidity tag variant. A three-payload sensor reading yields
 * temperature, humidity and a computed dew point, flag payloads yield low battery, and an hourly
 * count of received payloads yields a message-loss percentage. parsePayload keeps the counters in
 * an OurTagState attached to the tag on first use. Flag payloads, and some sensor readings, put
 * the tag on the delay queue. processDelayedTag later replays the flags value 0x180 at the current
 * time and reports any change to the tag group with the values read before the replay.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;

public class MantisIITagType04F extends MantisIITagType {
    /** Type ID of this tag type */
    public static final String TAGTYPEID = "mantis04F";
    private static final String[] TAGATTRIBS = { "temp", "humidity", "dewpoint", "lowbattery", "msgLoss" };
    private static final String[] TAGATTRIBLABS = { "Temperature (C)", "Humidity (%)", "Dew Point (C)", "Low Battery", "Message Loss Rate" +
    		                                        "(%)" };
    private static final int TEMPERATURE_ATTRIB_INDEX = 0;
    private static final int HUMIDITY_ATTRIB_INDEX = 1;
    private static final int DEWPOINT_ATTRIB_INDEX = 2;
    private static final int LOWBATT_ATTRIB_INDEX = 3;
    private static final int MSGLOSS_ATTRIB_INDEX = 4;
    private static final Object[] TAGDEFATTRIBS = { null, null, null, Boolean.FALSE, null };
    private static final int PREV_PAYLOAD_CNT = 2;
    private static final int MAX_HIGH_LOW_PERIOD = 20000;
    private static final int RTN_DELAY = 240;
    private static final double DEWP_A = 17.271;
    private static final double DEWP_B = 237.7;
    private static final double MAX_UNVERIFIED_TMP_DELTA = 2.0;
    private static final double MAX_UNVERIFIED_HUM_DELTA = 2.0;
    private static final double MAX_UNVERIFIED_DEW_DELTA = 2.0;
    private static final int MSGCOUNT_PERIOD = 3600000; /* 1 hour */
    /**
     * Expected beacon interval; 3600000 / 10050 gives 358 expected payloads per counting period in
     * the loss calculation below.
     */
    private static final int NOMINAL_BEACON_PERIOD = 10050;
    
    /**
     * Per-tag counters for the loss rate: the start of the current period, completed sensor
     * readings and received flag payloads. cleanupTag does nothing.
     */
    private static class OurTagState implements MantisIITag.MantisIITagState {
    	long	   start_ts;
    	int        msg_count;
    	int		   flgs_count;
    	
    	public OurTagState(long ts) {
    		start_ts = ts;
    	}
    	public void cleanupTag(MantisIITag t) {

    	}
    }

    public MantisIITagType04F() {
        super(4, 'F', PREV_PAYLOAD_CNT);
        setLabel("RF Code Mantis II Tag - Treatment 04F");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }

    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag, MantisIIReader rdr) {
        boolean change = false;
        boolean verify = false;

        if(rdr != null)
        	verify = rdr.isEnhPayloadVerifyActive(tag);
        // State is created on the first payload, so the first counting period starts at that
        // payload's timestamp.
        OurTagState ts = (OurTagState)tag.getTagState();
        if(ts == null) {
        	ts = new OurTagState(cur_timestamp);
        	tag.setTagState(ts);
        }
        // Bits 8 and 7 select the payload kind: 0x100-0x17F is sensor data (case 2) and
        // 0x180-0x1FF is flags (case 3). Other values change no attribute but still reach the loss
        // check below.
        switch ((cur_payload >> 7) & 3) {
            case 2:           				/* Sensor data payload */
                // A reading needs payloads[0] in 0x80-0xFF less than 20000 ago and payloads[1] in
                // 0x00-0x7F less than 40000 ago; otherwise the sensor payload is dropped and not
                // counted.
                if (payloads[0] >> 7 == 1 && payloads[1] >> 7 == 0
                        && (cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD
                        && (cur_timestamp - payloadtimes[1]) < (2 * MAX_HIGH_LOW_PERIOD)) {
                    // The 12-bit raw temperature takes six bits from payloads[0] and six from the
                    // current payload. The formula gives tenths of a degree: vt = 1600 gives -394
                    // + 640 = 246, which is rounded and divided to 24.6.
                    int vt = ((payloads[0] & 0x3f) << 6) + ((cur_payload & 0x7e) >> 1);
                    double tmp = -394.0 + 0.4 * vt;
                    tmp = Math.round(tmp);
                    tmp = tmp / 10.0;
                    // The 8-bit raw humidity takes seven bits from payloads[1] and bit 0x40 of
                    // payloads[0]. The result is likewise in tenths, is corrected by the
                    // temperature just computed, and is then clamped to 0-100.
                    int vh = ((payloads[1] & 0x7f) << 1) + ((payloads[0] & 0x40) >> 6);
                    double humi = -20.468 + 5.872 * vh - 0.0040845 * vh * vh + (tmp - 25.0) * (1.0e-01 + 1.28e-02 * vh);
                    humi = Math.round(humi);
                    humi = humi / 10.0;
                    if (humi < 0.0)
                    	humi = 0.0;
                    if (humi > 100.0)
                    	humi = 100.0;
                    // Magnus-form dew point with a = 17.271 and b = 237.7: gamma = a*T/(b+T) +
                    // ln(RH/100), then dew = b*gamma/(a-gamma), rounded to one decimal.
                    double dew = (DEWP_A * tmp / (DEWP_B + tmp)) + Math.log(humi / 100.0);
                    dew = (DEWP_B * dew) / (DEWP_A - dew);
                    dew = 10.0 * dew;
                    dew = Math.round(dew);
                    dew = dew / 10.0;
                    change = updateDoubleVerify(tag, TEMPERATURE_ATTRIB_INDEX, tmp, verify,
                    		MAX_UNVERIFIED_TMP_DELTA) || change;
                    change = updateDoubleVerify(tag, HUMIDITY_ATTRIB_INDEX, humi, verify, MAX_UNVERIFIED_HUM_DELTA)
                            || change;
                    change = updateDoubleVerify(tag, DEWPOINT_ATTRIB_INDEX, dew, verify, MAX_UNVERIFIED_DEW_DELTA) || change;
                    if(tag.isDefaultFlagged(LOWBATT_ATTRIB_INDEX))
                    	enqueueTagForDelay(tag, RTN_DELAY*2, true);
                    // One complete reading is counted once here but weighted as three payloads in
                    // the loss calculation.
                    ts.msg_count++;
                }
                break;

            case 3:                     /* Flags payload */
                boolean lowbatt = (cur_payload & 0x02) != 0;
                // Low battery is bit 0x02; verification is requested only when the bit is set.
                change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, lowbatt, verify && lowbatt) || change;
                // A clear flag queues the tag with the default delay (-1). A set flag queues it
                // for the tag's longest age-out plus 240.
                if(lowbatt == false)
                	enqueueTagForDelay(tag, -1);	/* Use default delay */
                else
                	enqueueTagForDelay(tag, (tag.getLongestAgeOut() + RTN_DELAY));
                ts.flgs_count++;
                break;
        }
        // Once more than an hour has passed since start_ts, the loss rate is computed. For
        // example, 100 readings and 50 flag payloads give 350 of 358 expected, and
        // round(100*8/358) = 2% loss. The counters then restart from the current timestamp.
        if(ts.start_ts < (cur_timestamp - MSGCOUNT_PERIOD)) {
        	int act_count = (ts.msg_count * 3) + ts.flgs_count;
        	int exp_count = MSGCOUNT_PERIOD / NOMINAL_BEACON_PERIOD;
        	double pctloss = Math.round(100.0 * (exp_count - act_count) / exp_count);
        	if(pctloss < 0.0)	/* Clamp at 0% loss min */
        		pctloss = 0.0;
        	if(pctloss > 100.0)	/* Cap 100% loss max */
        		pctloss = 100.0;
        	change = updateDouble(tag, MSGLOSS_ATTRIB_INDEX, pctloss) || change;
        	ts.start_ts = cur_timestamp;
        	ts.flgs_count = 0;
        	ts.msg_count = 0;
        }
        return change;
    }
    
    public void processDelayedTag(Tag t) {
        // Tags with no links are skipped. Attributes are copied before the replay so the group can
        // be given the old values.
        MantisIITag tag = (MantisIITag) t;
        if (tag.getTagLinkCount() == 0)
            return;
        int cnt = getTagAttributes().length;
        Object[] oldvals = new Object[cnt];
        tag.readTagAttributes(oldvals, 0, cnt);
        /* If change */
        if (tag.updateUsingPayload(0x180, System.currentTimeMillis())) {
            MantisIITagGroup tg = (MantisIITagGroup) tag.getTagGroup();
            tg.reportTagStatusAttributeChange(tag, oldvals);
        }
    }
    
    public boolean isEnhPayloadVerifySupported() {
    	return true;
    }
}
