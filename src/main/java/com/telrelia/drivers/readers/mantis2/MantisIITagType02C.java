/*
 * Decodes Mantis II treatment 02C payloads into lock-open, lock-closed and low-battery flags plus
 * a lock count. The constructor registers attribute names, labels and defaults, and parsePayload
 * reads every value from the current payload without using earlier ones.
 */
package com.telrelia.drivers.readers.mantis2;

/**
 * Implements the Mantis II treatment 02C tag type
 */
public class MantisIITagType02C extends MantisIITagType {
    /** tag type identifier string */
    public static final String TAGTYPEID = "mantis02C";
    
    private static final String[] TAGATTRIBS =
    { "lockopen", "lockclosed", "lockcount", "lowbattery" };
    private static final String[] TAGATTRIBLABS =
    { "Lock Open", "Lock Closed", "Lock Count", "Low Battery" };
    private static final int LOCKOPEN_ATTRIB_INDEX = 0;
    private static final int LOCKCLOSED_ATTRIB_INDEX = 1;
    private static final int LOCKCOUNT_ATTRIB_INDEX = 2;
    private static final int LOWBATT_ATTRIB_INDEX = 3;
    /**
     * The 0 here autoboxes to Integer and serves as the lock-count default, and its position must
     * match TAGATTRIBS.
     */
    private static final Object[] TAGDEFATTRIBS = 
    { Boolean.FALSE, Boolean.FALSE, 0, Boolean.FALSE };
    
    /**
     * Construct tag type
     */
    public MantisIITagType02C() {
        super(2, 'C', 0);
        setLabel("RF Code Mantis II Tag - Treatment 02C");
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
        // For example, 0x2D sets lock open (0x20) and low battery (0x08) and clears lock closed
        // (0x10). Its low three bits give a count of 5, so counts run from 0 to 7.
        change |= updateBoolean(tag, LOCKOPEN_ATTRIB_INDEX, (cur_payload & 0x20) != 0);
        change |= updateBoolean(tag, LOCKCLOSED_ATTRIB_INDEX, (cur_payload & 0x10) != 0);
        change |= updateBoolean(tag, LOWBATT_ATTRIB_INDEX, (cur_payload & 0x08) != 0);
        change |= updateInt(tag, LOCKCOUNT_ATTRIB_INDEX, (cur_payload & 0x07));
        return change;
    }
}
