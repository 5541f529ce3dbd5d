/*
 * Decodes a tag variant whose single payload selects one of four sensor modes by range: fluid
 * 0x1E0-0x1EF, beacon 0x1F0-0x1FF, door 0x1D0-0x1DF and dry contact 0x1C0-0x1CF. The low nibble
 * carries four flag bits. Tamper and low battery come from bits 0x08 and 0x02 in every mode, while
 * bits 0x04 and 0x01 mean different attributes per mode. Attributes a mode does not report are set
 * to null, so only the current mode's attributes hold values. No earlier payloads are kept and
 * nothing is queued for delay.
 */
package com.telrelia.drivers.readers.mantis2;

public class MantisIITagType04J extends MantisIITagType {
    /**
     * Type ID of this tag type
     */
    public static final String TAGTYPEID = "mantis04J";
    private static final String[] TAGATTRIBS = 
    { 
    	"fluid", 
    	"tamper", 
    	"disconnect",
    	"lowbattery", 
    	"motion",
    	"panic",
    	"dooropen",
    	"dryopen"
    };
    private static final String[] TAGATTRIBLABS = 
    {
    	"Fluid Detected", 
    	"Tamper",  
    	"Sensor Disconnected",
    	"Low Battery",
    	"Motion",
    	"Panic",
    	"Door Open",
    	"Dry Contact Open"
    };
    private static final int FLUID_ATTRIB_INDEX = 0;
    private static final int TAMPER_ATTRIB_INDEX = 1;
    private static final int SENSORDISCONNECT_ATTRIB_INDEX = 2;
    private static final int LOWBATT_ATTRIB_INDEX = 3;
    private static final int MOTION_ATTRIB_INDEX = 4;
    private static final int PANIC_ATTRIB_INDEX = 5;
    private static final int DOOR_ATTRIB_INDEX = 6;
    private static final int DRY_ATTRIB_INDEX = 7;
    /**
     * Every attribute defaults to null, in line with the attributes of an inactive mode being
     * nulled.
     */
    private static final Object[] TAGDEFATTRIBS = 
    { 
    	null, 
    	null, 
    	null, 
    	null, 
    	null,
    	null,
    	null,
    	null
    };
    /**
     * Each range spans 16 values: bits 8-4 pick the mode and bits 3-0 are the flags.
     */
    private static final int MIN_FLUID_PAYLOAD = 0x1e0;
    private static final int MAX_FLUID_PAYLOAD = 0x1ef;
    private static final int MIN_BEACON_PAYLOAD = 0x1f0;
    private static final int MAX_BEACON_PAYLOAD = 0x1ff;
    private static final int MIN_DOOR_PAYLOAD = 0x1d0;
    private static final int MAX_DOOR_PAYLOAD = 0x1df;
    private static final int MIN_DRY_PAYLOAD = 0x1c0;
    private static final int MAX_DRY_PAYLOAD = 0x1cf;
    /**
     * Construct instance of tag type object
     */
    public MantisIITagType04J() {
        // Zero previous payloads, since each payload is decoded alone.
        super(4, 'J', 0);
        setLabel("RF Code Mantis II Tag - Treatment 04J");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }

    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag, MantisIIReader rdr) {
        // Payloads below 0x1C0 match no range and return false with all attributes untouched.
        boolean change = false;
        boolean verify = false;

        if (rdr != null)
            verify = rdr.isEnhPayloadVerifyActive(tag);
        /* Fluid payload */
        if ((cur_payload >= MIN_FLUID_PAYLOAD) && (cur_payload <= MAX_FLUID_PAYLOAD)) {
            // In fluid mode, bit 0x04 is sensor disconnect and 0x01 is fluid detected. For
            // example, 0x1E5 gives disconnect and fluid true, with tamper and low battery false.
            boolean v = (cur_payload & 0x04) != 0;
            change = updateBoolean(tag, SENSORDISCONNECT_ATTRIB_INDEX, v) || change;
            v = (cur_payload & 0x08) != 0;
            change = updateBooleanVerify(tag, TAMPER_ATTRIB_INDEX, v, verify && v) || change;
            v = (cur_payload & 0x01) != 0;
            change = updateBooleanVerify(tag, FLUID_ATTRIB_INDEX, v, verify && v) || change;
            v = (cur_payload & 0x02) != 0;
            change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, verify && v) || change;
            /* Set other values to null */
            change = updateNullVerify(tag, MOTION_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, PANIC_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, DOOR_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, DRY_ATTRIB_INDEX, verify) || change;
        }
        /* Beacon payload */
        else if ((cur_payload >= MIN_BEACON_PAYLOAD) && (cur_payload <= MAX_BEACON_PAYLOAD)) {
            // In beacon mode, bit 0x04 is motion, updated without verification, and 0x01 is panic.
            // Panic, tamper and low battery request verification only when set.
            boolean v = (cur_payload & 4) != 0;
            change = updateBoolean(tag, MOTION_ATTRIB_INDEX, v) || change;
            v = (cur_payload & 8) != 0;
            change = updateBooleanVerify(tag, TAMPER_ATTRIB_INDEX, v, verify && v) || change;
            v = (cur_payload & 1) != 0;
            change = updateBooleanVerify(tag, PANIC_ATTRIB_INDEX, v, verify && v) || change;
            v = (cur_payload & 2) != 0;
            change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, verify && v) || change;
            /* Set other values to null */
            change = updateNullVerify(tag, SENSORDISCONNECT_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, DOOR_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, FLUID_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, DRY_ATTRIB_INDEX, verify) || change;
        }
        /* Door payload */
        else if ((cur_payload >= MIN_DOOR_PAYLOAD) && (cur_payload <= MAX_DOOR_PAYLOAD)) {
            // Door mode shares the beacon layout except that bit 0x01 is door open. It passes
            // verify as is, so open and closed both go through the verifying update. For example,
            // 0x1D1 is door open with motion, tamper and low battery clear.
            boolean v = (cur_payload & 4) != 0;
            change = updateBoolean(tag, MOTION_ATTRIB_INDEX, v) || change;
            v = (cur_payload & 8) != 0;
            change = updateBooleanVerify(tag, TAMPER_ATTRIB_INDEX, v, verify && v) || change;
            v = (cur_payload & 1) != 0;
            change = updateBooleanVerify(tag, DOOR_ATTRIB_INDEX, v, verify) || change;
            v = (cur_payload & 2) != 0;
            change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, verify && v) || change;
            /* Set other values to null */
            change = updateNullVerify(tag, SENSORDISCONNECT_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, PANIC_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, FLUID_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, DRY_ATTRIB_INDEX, verify) || change;
        }
        /* dry contact */
        else if ((cur_payload >= MIN_DRY_PAYLOAD) && (cur_payload <= MAX_DRY_PAYLOAD)) {
            // Dry-contact mode matches door mode, with bit 0x01 as dry contact open; this branch
            // nulls panic where the door branch nulls dry contact.
            boolean v = (cur_payload & 4) != 0;
            change = updateBoolean(tag, MOTION_ATTRIB_INDEX, v) || change;
            v = (cur_payload & 8) != 0;
            change = updateBooleanVerify(tag, TAMPER_ATTRIB_INDEX, v, verify && v) || change;
            v = (cur_payload & 1) != 0;
            change = updateBooleanVerify(tag, DRY_ATTRIB_INDEX, v, verify) || change;
            v = (cur_payload & 2) != 0;
            change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, verify && v) || change;
            /* Set other values to null */
            change = updateNullVerify(tag, SENSORDISCONNECT_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, DOOR_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, FLUID_ATTRIB_INDEX, verify) || change;
            change = updateNullVerify(tag, PANIC_ATTRIB_INDEX, verify) || change;
        }
        /* Unknown payload */
        return change;
    }

    public boolean isEnhPayloadVerifySupported() {
        // Reports that this type takes part in enhanced payload verification; parsePayload checks
        // whether it is active for a tag through the reader's isEnhPayloadVerifyActive.
        return true;
    }
}
