package com.telrelia.drivers.readers.mantis2;

/**
 * Implements the Mantis II treatment 04B tag type
 */
public class MantisIITagType04B extends MantisIITagType {
    /** tag type identifier string */
    public static final String TAGTYPEID = "mantis04B";
    
    private static final String[] TAGATTRIBS =
    { "userpayload" };
    private static final String[] TAGATTRIBLABS =
    { "User Payload" };
    private static final int USERPAYLOAD_ATTRIB_INDEX = 0;
    private static final Object[] TAGDEFATTRIBS = 
    { 0 };
    
    /**
     * One earlier payload is kept: the high byte of a pair.
     */
    private static final int PREV_PAYLOAD_CNT = 1;
    private static final int MAX_HIGH_LOW_PERIOD = 20000;
    /**
     * Construct tag type
     */
    public MantisIITagType04B() {
        super(4, 'B', PREV_PAYLOAD_CNT);
        setLabel("RF Code Mantis II Tag - Treatment 04B");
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
        
        /* Low byte following a recent high byte: combine them into a 16-bit value */
        if((cur_payload < 0x100) && (payloads[0] >= 0x100) && ((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD)) {
            change = updateInt(tag, USERPAYLOAD_ATTRIB_INDEX, ((payloads[0] & 0xFF) << 8) | (cur_payload & 0xFF));
        }
        return change;
    }
}
