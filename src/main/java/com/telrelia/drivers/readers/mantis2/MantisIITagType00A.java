package com.telrelia.drivers.readers.mantis2;

/**
 * Type definition for Mantis-II tag: treatment 00A (motion only)
 */
public class MantisIITagType00A extends MantisIITagType {
    public static final String TAGTYPEID = "mantis00A";
    
    private static final String[] TAGATTRIBS = {MOTION_ATTRIB};
    private static final String[] TAGATTRIBLABS = {MOTION_ATTRIB_LABEL};
    private static final int MOTION_ATTRIB_INDEX = 0;
    private static final Object[] TAGDEFATTRIBS = {Boolean.FALSE};
    /**
     * Constructor: 00A
     */
    public MantisIITagType00A() {
        super(0, 'A', 0);
        setLabel("RF Code Mantis Tag - Treatment 00A");
        setTagAttributes(TAGATTRIBS);
        setTagAttributeLabels(TAGATTRIBLABS);
        setTagAttributeDefaultValues(TAGDEFATTRIBS);
        setID(TAGTYPEID);
    }
    /**
     * Parse packet payload - checks for motion
     * @param cur_payload - most recent packet payload
     * @param cur_timestamp - timestamp of most recent payload
     * @param payloads - array of previous packet payloads in order (index = 0 is most recent, then 1, then 2, etc ...)
     * @param payloadtimes - array of receipt timestamps (milliseconds) of previous packet payloads in order
     * @param tag - tag being parsed
     * @return true if attributes changed, false if not
     */
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag) {
        // Bit 1 (0x2) of the payload is the motion flag; all other bits are ignored.
        boolean val = false;
        if ((cur_payload & 0x2) != 0x0) {
            val = true;
        }
        // Updates without verify, so motion follows each packet immediately.
        return updateBoolean(tag, MOTION_ATTRIB_INDEX, val);
    }
}
