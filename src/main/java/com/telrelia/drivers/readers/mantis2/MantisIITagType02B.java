/*
 * Decodes Mantis II treatment 02B payloads into a motion flag, a low-battery flag and a four-bit
 * motion count. The constructor registers the attribute metadata, and parsePayload reads all three
 * values from the current payload alone.
 */
package com.telrelia.drivers.readers.mantis2;

/**
 * Implements the Mantis II treatment 02B tag type
 */
public class MantisIITagType02B extends MantisIITagType {
    /** tag type identifier string */
    public static final String TAGTYPEID = "mantis02B";
    
    private static final String[] TAGATTRIBS =
    { "motion", "motioncount", "lowbattery" };
    private static final String[] TAGATTRIBLABS =
    { "Motion", "Motion Count", "Low Battery" };
    private static final int MOTION_ATTRIB_INDEX = 0;
    private static final int MOTIONCOUNT_ATTRIB_INDEX = 1;
    private static final int LOWBATT_ATTRIB_INDEX = 2;
    /**
     * This is the count's default of 0, and it sits between the two Boolean defaults to match the
     * order of TAGATTRIBS.
     */
    private static final Integer ZERO = 0;
    private static final Object[] TAGDEFATTRIBS = 
    { Boolean.FALSE, ZERO, Boolean.FALSE };
    
    /**
     * Construct tag type
     */
    public MantisIITagType02B() {
        super(2, 'B', 0);
        setLabel("RF Code Mantis II Tag - Treatment 02B");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag) {
        boolean change = false;
        change |= updateBoolean(tag, MOTION_ATTRIB_INDEX, (cur_payload & 0x20) != 0);
        change |= updateBoolean(tag, LOWBATT_ATTRIB_INDEX, (cur_payload & 0x08) != 0);
        // The count's bits are split: bits 0-2 give its low three bits, and bit 0x10 shifted right
        // once gives 0x08, so the count ranges from 0 to 15. For example, 0x13 gives 3 | 8 = 11.
        change |= updateInt(tag, MOTIONCOUNT_ATTRIB_INDEX, (cur_payload & 0x07) | ((cur_payload & 0x10) >> 1));
        return change;
    }
}
