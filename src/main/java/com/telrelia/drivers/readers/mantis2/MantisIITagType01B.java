package com.telrelia.drivers.readers.mantis2;

/**
 * Mantis-II tag type: treatment 01B (Motion & Lock)
 */
public class MantisIITagType01B extends MantisIITagType {
    public static final String TAGTYPEID = "mantis01B";
    
    private static final String[] TAGATTRIBS = {MOTION_ATTRIB, MOTIONCOUNT_ATTRIB, TAMPER_ATTRIB, LOWBATT_ATTRIB, LOCKOPEN_ATTRIB, LOCKCLOSED_ATTRIB, LOCKCOUNT_ATTRIB};
    private static final String[] TAGATTRIBLABS = {MOTION_ATTRIB_LABEL, MOTIONCOUNT_ATTRIB_LABEL, TAMPER_ATTRIB_LABEL, LOWBATT_ATTRIB_LABEL, LOCKOPEN_ATTRIB_LABEL, LOCKCLOSED_ATTRIB_LABEL, LOCKCOUNT_ATTRIB_LABEL};
    private static final int MOTION_ATTRIB_INDEX = 0;
    private static final int MOTIONCOUNT_ATTRIB_INDEX = 1;
    private static final int TAMPER_ATTRIB_INDEX = 2;
    private static final int LOWBATT_ATTRIB_INDEX = 3;
    private static final int LOCKOPEN_ATTRIB_INDEX = 4;
    private static final int LOCKCLOSED_ATTRIB_INDEX = 5;
    private static final int LOCKCOUNT_ATTRIB_INDEX = 6;
    private static final Object[] TAGDEFATTRIBS = {null, null, Boolean.FALSE, null, null, null, null};

    /**
     * Constructor: 01B
     */
    public MantisIITagType01B() {
        super(1, 'B', 0);
        setLabel("RF Code Mantis Tag - Treatment 01B");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }
    /**
     * Parse packet payload
     * @param cur_payload - most recent packet payload
     * @param cur_timestamp - timestamp of most recent payload
     * @param payloads - array of previous packet payloads in order (index = 0 is most recent, then 1, then 2, etc ...)
     * @param payloadtimes - array of receipt timestamps (milliseconds) of previous packet payloads in order
     * @param tag - tag being parsed
     * @return true if attributes changed, false if not
     */
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag) {
        boolean change = false;
        // Bits 2 (0x4) and 5 (0x20) select the packet kind. The value 0x24, with both bits set,
        // matches no branch, so only low battery is updated.
        int tt = cur_payload & 0x24;
        if (tt == 0x0) {    /* Motion data */
            change = updateBoolean(tag, MOTION_ATTRIB_INDEX, (cur_payload & 0x2) != 0x0) || change;
            // The count combines bits 6 to 8 (worth 0 to 7) with bit 3 added as 8, giving 0 to 15.
            // For example, 0x1C8 gives 7 + 8 = 15.
            change = updateInt(tag, MOTIONCOUNT_ATTRIB_INDEX, ((cur_payload >> 6) & 0x7) + (cur_payload & 0x8)) || change;
        }
        else if (tt == 0x4) {   /* Lock data */
            // For lock packets, bit 1 means lock open and bit 0 means lock closed; both can be
            // set.
            change = updateBoolean(tag, LOCKOPEN_ATTRIB_INDEX, (cur_payload & 0x2) != 0) || change;
            change = updateBoolean(tag, LOCKCLOSED_ATTRIB_INDEX, (cur_payload & 0x1) != 0) || change;
            change = updateInt(tag, LOCKCOUNT_ATTRIB_INDEX, ((cur_payload >> 6) & 0x7) + (cur_payload & 0x8)) || change;
        }
        else if (tt == 0x20) {  /* Tamper data */
            // Tamper packets also carry the motion flag and motion count, using the same bit
            // layout as motion packets.
            change = updateBoolean(tag, MOTION_ATTRIB_INDEX, (cur_payload & 0x2) != 0x0) || change;
            change = updateBoolean(tag, TAMPER_ATTRIB_INDEX, (cur_payload & 0x1) != 0) || change;
            change = updateInt(tag, MOTIONCOUNT_ATTRIB_INDEX, ((cur_payload >> 6) & 0x7) + (cur_payload & 0x8)) || change;
        }
        // Bit 4 (0x10) is low battery and is read from every packet kind.
        change = updateBoolean(tag, LOWBATT_ATTRIB_INDEX, (cur_payload & 0x10)!= 0) || change;
        return change;
    }
}
