package com.telrelia.drivers.readers.mantis2;

/**
 * Mantis-II tag: treatment 01A (IR Locator, panic, low battery)
 */
public class MantisIITagType01A extends MantisIITagType {
    public static final String TAGTYPEID = "mantis01A";
    
    private static final String[] TAGATTRIBS = {IRLOCATOR_ATTRIB, PANIC_ATTRIB, LOWBATT_ATTRIB};
    private static final String[] TAGATTRIBLABS = {IRLOCATOR_ATTRIB_LABEL, PANIC_ATTRIB_LABEL, LOWBATT_ATTRIB_LABEL};
    private static final int IRLOCATOR_ATTRIB_INDEX = 0;
    private static final int PANIC_ATTRIB_INDEX = 1;
    private static final int LOWBATT_ATTRIB_INDEX = 2;
    private static final Object[] TAGDEFATTRIBS = {null, Boolean.FALSE, Boolean.FALSE};
    
    private static final int IDLE_PAYLOAD = 0x1FF;
    private static final int LOWVOLTAGE_PAYLOAD = 0x1FE;
    private static final int IRDATAERR_PAYLOAD = 0x1FD;
    private static final int PANIC_PAYLOAD = 0x1F8;
    private static final int LOWBATT_PAYLOAD = 0x0;

    /**
     * Constructor: 01A
     */
    public MantisIITagType01A() {
        super(1, 'A', 0);
        setLabel("RF Code Mantis Tag - Treatment 01A");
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
        // A null locator value means the packet carries no locator, so the stored locator is kept.
        String irlocval = null;
        boolean panicval = false;
        boolean lowbattval = false;
        boolean change = false;
        // Panic and low battery are set from every packet, so any packet other than their codes
        // clears them. The locator changes only on locator, idle or IR-error packets.
        switch (cur_payload) {
            case LOWBATT_PAYLOAD:
            case LOWVOLTAGE_PAYLOAD:
                lowbattval = true;
                break;
            case PANIC_PAYLOAD:
                panicval = true;
                break;
            case IRDATAERR_PAYLOAD:
            case IDLE_PAYLOAD:
                // Idle and IR data error both report locator "000".
                irlocval = "000";
                break;
            default:
                /* Locator ID as three octal digits */
                String v = Integer.toOctalString(cur_payload);
                // Zero-pads to three octal digits. For example, 5 gives "005", 10 gives "012" and
                // 300 gives "454". Values of 512 and above give four or more digits.
                if (cur_payload < 8) {
                    v = "00" + v;
                }
                else if (cur_payload < 64) {
                    v = "0" + v;
                }
                irlocval = v;
                break;
        }
        if (irlocval != null) {
            change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, irlocval) || change;
        }
        change = updateBoolean(tag, PANIC_ATTRIB_INDEX, panicval) || change;
        change = updateBoolean(tag, LOWBATT_ATTRIB_INDEX, lowbattval) || change;
        return change;
    }
}
