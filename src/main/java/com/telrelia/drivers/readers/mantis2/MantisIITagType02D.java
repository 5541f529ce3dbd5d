/*
 * Decodes Mantis II treatment 02D payloads into motion, tamper and low-battery flags plus a
 * three-bit motion count. The constructor registers attribute metadata with the base type, and
 * parsePayload derives every attribute from the current payload only.
 */
package com.telrelia.drivers.readers.mantis2;

/**
 * Implements the Mantis II treatment 02D tag type
 */
public class MantisIITagType02D extends MantisIITagType {
    /** tag type identifier string */
    public static final String TAGTYPEID = "mantis02D";
    
    private static final String[] TAGATTRIBS =
    { "motion", "tamper", "motioncount", "lowbattery" };
    private static final String[] TAGATTRIBLABS =
    { "Motion", "Tamper", "Motion Count", "Low Battery" };
    private static final int MOTION_ATTRIB_INDEX = 0;
    private static final int TAMPER_ATTRIB_INDEX = 1;
    private static final int MOTIONCOUNT_ATTRIB_INDEX = 2;
    private static final int LOWBATT_ATTRIB_INDEX = 3;
    /**
     * The 0 here autoboxes to Integer and serves as the motion-count default, and its position
     * follows TAGATTRIBS.
     */
    private static final Object[] TAGDEFATTRIBS = 
    { Boolean.FALSE, Boolean.FALSE, 0, Boolean.FALSE };
    
    /**
     * Construct tag type
     */
    public MantisIITagType02D() {
        super(2, 'D', 0);
        setLabel("RF Code Mantis II Tag - Treatment 02D");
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
        // For example, 0x33 sets motion (0x20) and tamper (0x10), clears low battery (0x08) and
        // yields a count of 3, so counts range from 0 to 7. The |= operator keeps every update
        // call running.
        change |= updateBoolean(tag, MOTION_ATTRIB_INDEX, (cur_payload & 0x20) != 0);
        change |= updateBoolean(tag, TAMPER_ATTRIB_INDEX, (cur_payload & 0x10) != 0);
        change |= updateBoolean(tag, LOWBATT_ATTRIB_INDEX, (cur_payload & 0x08) != 0);
        change |= updateInt(tag, MOTIONCOUNT_ATTRIB_INDEX, (cur_payload & 0x07));
        return change;
    }
}
