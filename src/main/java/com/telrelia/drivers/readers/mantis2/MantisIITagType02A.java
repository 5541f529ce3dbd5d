/*
 * Decodes Mantis II treatment 02A payloads into four boolean attributes. The constructor registers
 * attribute names, labels and defaults with the base type. parsePayload then sets each attribute
 * from one bit of the current payload and ignores the history arrays.
 */
package com.telrelia.drivers.readers.mantis2;

/**
 * Implements the Mantis II treatment 02A tag type
 */
public class MantisIITagType02A extends MantisIITagType {
    /** tag type identifier string */
    public static final String TAGTYPEID = "mantis02A";
    
    /**
     * Each name's position in this array fixes its index constant below, so TAGATTRIBLABS and
     * TAGDEFATTRIBS must keep the same order.
     */
    private static final String[] TAGATTRIBS =
    { "motion", "tamper", "lowbattery", "panic" };
    private static final String[] TAGATTRIBLABS =
    { "Motion", "Tamper", "Low Battery", "Panic" };
    private static final int MOTION_ATTRIB_INDEX = 0;
    private static final int TAMPER_ATTRIB_INDEX = 1;
    private static final int LOWBATT_ATTRIB_INDEX = 2;
    private static final int PANIC_ATTRIB_INDEX = 3;
    private static final Object[] TAGDEFATTRIBS = 
    { Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE };
    
    /**
     * Construct tag type
     */
    public MantisIITagType02A() {
        super(2, 'A', 0);
        setLabel("RF Code Mantis II Tag - Treatment 02A");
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
        // Bits 0x20, 0x10, 0x08 and 0x04 give motion, tamper, panic and low battery. For example,
        // 0x28 sets motion and panic and clears tamper and low battery. Because |= does not
        // short-circuit, every update call runs.
        change |= updateBoolean(tag, MOTION_ATTRIB_INDEX, (cur_payload & 0x20) != 0);
        change |= updateBoolean(tag, TAMPER_ATTRIB_INDEX, (cur_payload & 0x10) != 0);
        change |= updateBoolean(tag, PANIC_ATTRIB_INDEX, (cur_payload & 0x08) != 0);
        change |= updateBoolean(tag, LOWBATT_ATTRIB_INDEX, (cur_payload & 0x04) != 0);
        return change;
    }
}
