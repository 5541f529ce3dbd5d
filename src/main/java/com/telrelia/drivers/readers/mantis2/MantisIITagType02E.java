/*
 * Decodes Mantis II IR treatment 02E payloads, where each payload is either an IR locator code or
 * a single status code. Status codes 0x3B to 0x3F each raise at most one flag and clear the rest.
 * The value 0 and every other value are written as an octal locator string of at least three
 * digits. Each payload updates either the locator or the four flags but never both, and no payload
 * history is used.
 */
package com.telrelia.drivers.readers.mantis2;

/**
 * Implements the Mantis II IR treatment 02E tag type
 */
public class MantisIITagType02E extends MantisIITagType {
    /** tag type identifier string */
    public static final String TAGTYPEID = "mantis02E";
    
    private static final String[] TAGATTRIBS =
    { "irlocator", "motion", "tamper", "panic", "lowbattery" };
    private static final String[] TAGATTRIBLABS =
    { "IR Locator", "Motion", "Tamper", "Panic", "Low Battery" };
    private static final int IRLOCATOR_ATTRIB_INDEX = 0;
    private static final int MOTION_ATTRIB_INDEX = 1;
    private static final int TAMPER_ATTRIB_INDEX = 2;
    private static final int PANIC_ATTRIB_INDEX = 3;
    private static final int LOWBATT_ATTRIB_INDEX = 4;
    /**
     * The locator default is null, and the locator gets a value only once a locator payload
     * arrives.
     */
    private static final Object[] TAGDEFATTRIBS = 
    { null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE };
    
    /**
     * A 0 payload is not a flag code; it reaches the locator branch with irlocval set to 0.
     */
    private static final int NOIR_PAYLOAD = 0;
    private static final int MOTION_PAYLOAD = 0x3B;
    private static final int TAMPER_PAYLOAD = 0x3C;
    private static final int PANIC_PAYLOAD = 0x3D;
    private static final int TESTMODE_PAYLOAD = 0x3E;
    private static final int LOWBATT_PAYLOAD = 0x3F;
    /**
     * Construct tag type
     */
    public MantisIITagType02E() {
        super(2, 'E', 0);
        setLabel("RF Code Mantis II IR Tag - Treatment 02E");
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
        int irlocval = 0;
        boolean motionval = false;
        boolean tamperval = false;
        boolean panicval = false;
        boolean lowbattval = false;
        boolean got_loc = false;
        
        switch(cur_payload) {
            case NOIR_PAYLOAD:
                got_loc = true;
                break;
            case MOTION_PAYLOAD:
                motionval = true;
                break;
            case TAMPER_PAYLOAD:
                tamperval = true;
                break;
            case PANIC_PAYLOAD:
                panicval = true;
                break;
            // Test mode sets no flag, so the flag branch clears all four flags.
            case TESTMODE_PAYLOAD:
                break;
            case LOWBATT_PAYLOAD:
                lowbattval = true;
                break;
            // Any other value, including those above 0x3F, is treated as a locator code. For
            // example, 21 becomes octal "25", which is padded to "025".
            default:
                got_loc = true;
                irlocval = cur_payload;
                break;
        }
        /* Update either the locator or the flags, depending on the payload */
        if(got_loc) {
            // Locator is shown as at least three octal digits. Example: 5 gives "005", 10 gives
            // "012". A 0 payload (no locator) gives "000", as 01A reports its idle codes.
            String v = Integer.toOctalString(irlocval);
            // Values of 64 and above already have three or more octal digits (for example, 100
            // gives "144"), so only smaller values are padded.
            if(irlocval < 8) {
                v = "00" + v;
            }
            else if(irlocval < 64) {
                v = "0" + v;
            }
            change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, v);
        }
        else {
            // Each update call sits before the || so that it always runs; writing change || update
            // instead would skip the later flags once one of them had changed.
            change = updateBoolean(tag, MOTION_ATTRIB_INDEX, motionval);
            change = updateBoolean(tag, TAMPER_ATTRIB_INDEX, tamperval) || change;
            change = updateBoolean(tag, PANIC_ATTRIB_INDEX, panicval) || change;
            change = updateBoolean(tag, LOWBATT_ATTRIB_INDEX, lowbattval) || change;
        }
        return change;
    }
}
