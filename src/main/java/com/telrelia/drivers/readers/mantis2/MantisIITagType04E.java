/*
 * Decodes one tag variant's radio payloads into a pressure reading and two low-battery flags.
 * parsePayload pairs a low payload (below 256) with a high payload (256 or more) held in
 * payloads[0], but only when the two arrived less than 20000 apart. The flag bits are taken from
 * the low payload alone. Each update helper's result is ORed into the returned change flag.
 */
package com.telrelia.drivers.readers.mantis2;

public class MantisIITagType04E extends MantisIITagType {
    /**
     * Type ID of this tag type
     */
    public static final String TAGTYPEID = "mantis04E";

    private static final String[] TAGATTRIBS = 
    { 
    	"pressure",
    	"lowbattery",
    	"sensorlowbatt" 
    };
    private static final String[] TAGATTRIBLABS = 
    { 
    	"Pressure (PSI)",
    	"Low Battery",
    	"Low Sensor Battery"
    };
    private static final int PRESSURE_ATTRIB_INDEX = 0;
    /** Index of Low battery attribute */
    private static final int LOWBATT_ATTRIB_INDEX = 1;
    private static final int SENSOR_LOWBATT_ATTRIB_INDEX = 2;
    private static final Object[] TAGDEFATTRIBS = 
    { 
    	null,
    	Boolean.FALSE,
    	Boolean.FALSE
    };
    private static final int PREV_PAYLOAD_CNT = 1;
    /**
     * Maximum gap, in timestamp units, between the high and low payload for them to be combined
     * into one pressure value.
     */
    private static final int MAX_HIGH_LOW_PERIOD = 20000;
    private static final double MAX_UNVERIFIED_PRESS_DELTA = 2.0;


    /**
     * Construct instance of tag type object
     */
    public MantisIITagType04E() {
    	// 04 is an octal literal equal to 4, the same value the other treatment types pass; one
    	// earlier payload is kept for pairing.
    	super(04, 'E', PREV_PAYLOAD_CNT);
    	setLabel("RF Code Mantis II Tag - Treatment 04E");
    	setTagAttributes(TAGATTRIBS);
    	setTagAttributeLabels(TAGATTRIBLABS);
    	setTagAttributeDefaultValues(TAGDEFATTRIBS);
    	setID(TAGTYPEID);
    }
    
    public boolean parsePayload(int cur_payload, long cur_timestamp,
                                int[] payloads, long[] payloadtimes,
                                MantisIITag tag, MantisIIReader rdr) {
    	boolean change = false;
    	boolean verify = false;

    	if(rdr != null)
    		verify = rdr.isEnhPayloadVerifyActive(tag);

     	// A payload of 256 or more yields nothing by itself and returns false; it adds to pressure
     	// when it is in payloads[0] for the next low payload.
     	if(cur_payload >= 256) {
     		return change;
    	}
    	if((payloads[0] >= 256) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD)) {
    		// Example: payloads[0] = 0x1AB and cur_payload = 0xCD give 0xABCD, and the shift below
    		// makes 0xABC = 2748. Bits above the low byte of the high payload are masked off, and
    		// the shift drops the low nibble that holds the flag bits read below.
    		int v = ((payloads[0] & 0xff) << 8) | (cur_payload & 0xff);
    		v = v >> 4;
    		change = updateDoubleVerify(tag, PRESSURE_ATTRIB_INDEX, v, verify, MAX_UNVERIFIED_PRESS_DELTA) || change;
    	}
    	// Bits 0x02 and 0x08 are read whether or not a pressure value was formed; verification is
    	// requested only for a true flag.
    	boolean vv = (cur_payload & 0x02) != 0;
    	change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, vv, verify && vv) || change;
    	vv = (cur_payload & 0x08) != 0;
    	change = updateBooleanVerify(tag, SENSOR_LOWBATT_ATTRIB_INDEX, vv, verify && vv) || change;

    	return change;
    }
   
    public boolean isEnhPayloadVerifySupported() {
    	return true;
    }
}
