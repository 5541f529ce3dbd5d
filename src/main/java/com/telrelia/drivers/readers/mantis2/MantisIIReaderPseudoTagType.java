package com.telrelia.drivers.readers.mantis2;

/**
 * Pseudo tag - used to correlate reader entity history with other tag history.
 * 
 * This pseudo-tag has no payload or attributes.
 *
 */
public class MantisIIReaderPseudoTagType extends MantisIITagType {
    public static final String TAGTYPEID = "readerPseudoTag";
    
    /**
     * Empty arrays, because the pseudo tag has no attributes.
     */
    private static final String[] TAGATTRIBS = new String[0];
    private static final String[] TAGATTRIBLABS = new String[0];
    private static final Object[] TAGDEFATTRIBS = new Object[0];

    public MantisIIReaderPseudoTagType() {
        // Constructor arguments passed to the tag-type base class for this pseudo tag type.
        super(99, 'Z', 0);
        setLabel("RF Code Reader Pseudo-Tag");
        setTagAttributes(TAGATTRIBS);  /* Set attribute IDs for tag */
        setTagAttributeLabels(TAGATTRIBLABS);   /* Set labels for tag */
        setTagAttributeDefaultValues(TAGDEFATTRIBS);   /* Set default tag values attributes */
        /* Set ID for tag type */
        setID(TAGTYPEID);
    }
    /********
     * Method to parse payload from tag - pseudo-tag has no payload
     * @param cur_payload - current tag payload
     * @param cur_timestamp - current timestamp
     * @param payloads - array for tag payloads
     * @param payloadtimes - array for payload timestamps
     * @param tag - tag being processed
     * @return always false
     */
    @Override
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag) {
        // There is no payload to parse, so this always returns false.
        return false;
    }
}
