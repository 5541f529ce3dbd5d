/*
 * Decodes payloads from one Mantis II tag treatment into six attributes: an IR locator string and
 * five boolean flags. parsePayload picks the payload kind from bits 7-8. An ID payload is combined
 * with the previous payload to build the locator. A flags payload sets the booleans and
 * reschedules the tag in the delay queue. When that delay is processed, processDelayedTag replays
 * the no-flags payload (0x180) through the tag and reports any attribute change to the tag's
 * group.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;

public class MantisIITagType04U extends MantisIITagType {
	/**
	 * Treatment ID
	 */
	public static final String TAGTYPEID = "mantis04U";

	/**
	 * Names, labels and defaults are parallel arrays, and the *_ATTRIB_INDEX constants below must
	 * match these positions.
	 */
	private static final String[] TAGATTRIBS = {"irlocator", "motion", "lowbattery", "dryopen", "dryopen2", "dryopen3" };
	private static final String[] TAGATTRIBLABS = {"IR Locator", "Motion", "Low Battery", "Dry Contact Open", "Dry Contact #2 Open", "Dry Contact #3 Open" };
	
    // Indices into attribute tables
    private static final int IRLOCATOR_ATTRIB_INDEX = 0;
    private static final int MOTION_ATTRIB_INDEX = 1;
    private static final int LOWBATT_ATTRIB_INDEX = 2;
    private static final int DRY_ATTRIB_INDEX = 3;
    private static final int DRY2_ATTRIB_INDEX = 4;
    private static final int DRY3_ATTRIB_INDEX = 5;
	/**
	 * The locator defaults to null, which parsePayload treats as "no locator known"; every flag
	 * defaults to false.
	 */
	private static final Object[] TAGDEFATTRIBS = { null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE };

    // "No flags" payload
    private static final int MIN_FLAGS_PAYLOAD = 0x180;	// Used to identify minimum flag payload

    /**
     * Depth of payload history scanned before the locator is cleared, so payloads must hold at
     * least this many entries.
     */
    private static final int PREV_PAYLOAD_CNT = 4;
    /**
     * Base delay added to the tag's longest age-out when rescheduling; it is doubled to 120 after
     * an ID payload if any flag still holds its default.
     */
    private static final int RTN_DELAY = 60;
    
    // Timing limit (ms) for high/low data payload sequence
    private static final int MAX_HIGH_LOW_PERIOD = 20000;

    public MantisIITagType04U() {
    	super(4, 'U', PREV_PAYLOAD_CNT);
        setLabel("RF Code Mantis II Tag - Treatment 04U");
    	setTagAttributes(TAGATTRIBS);
    	setTagAttributeLabels(TAGATTRIBLABS);
    	setTagAttributeDefaultValues(TAGDEFATTRIBS);
    	setID(TAGTYPEID);
    }
    
	/**
	 * Returns true if any attribute changed; payloads[0] and payloadtimes[0] are read as the
	 * payload just before cur_payload.
	 */
	public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag, MantisIIReader rdr) {
		boolean change = false;
		boolean v;
		boolean verify = false;
		if(rdr != null)
			verify = rdr.isEnhPayloadVerifyActive(tag);		
		// Bits 7-8 select the kind: 1 (0x080-0x0FF) is the low half of an ID, 3 (0x180-0x1FF) is a
		// flags payload, and 0 and 2 are ignored.
		switch((cur_payload >> 7) & 0x3) {
		case 1: /* ID received */
			if((payloads[0] >> 7) == 0) {	/* Make sure last packet was ID packet */
				if((cur_timestamp - payloadtimes[0]) < MAX_HIGH_LOW_PERIOD) {	/* Between elements */
					// Example: previous 0x7C and current 0x85 give (0x7C<<7)+0x05 = 0x3E05, which
					// is in the coded range and yields ir 5, octal string "005".
					int ir = ((payloads[0] & 0x7F) << 7) + (cur_payload&0x7F); /* Factor in IR block */
					String v2 = "";
					if((ir >= 0x3E00) && (ir <= 0x3FEF)) {	/* If 4-digit ID */
						ir = (ir - 0x3E00);					/* Remove coding */
						v2 = Integer.toOctalString(ir);
						if(ir < 8)	v2 = "00" + v2;
						else if(ir < 0x40)	v2 = "0" + v2;
					}
					else if(ir == 0) {
						v2 = "000";
					}
					else if((ir >= 1) && (ir <= 9999)) {	/* Simple value? */
						v2 = Integer.toString(ir);		/* Convert it */
						if(ir < 10)		v2 = "000" + v2;
						else if(ir < 100)	v2 = "00" + v2;
						else if(ir < 1000)	v2 = "0" + v2;
					}
					change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, v2) || change;
					if(tag.isDefaultFlagged(MOTION_ATTRIB_INDEX) ||
					   tag.isDefaultFlagged(DRY_ATTRIB_INDEX) ||
					   tag.isDefaultFlagged(DRY2_ATTRIB_INDEX) || 
					   tag.isDefaultFlagged(DRY3_ATTRIB_INDEX) || 
					   tag.isDefaultFlagged(LOWBATT_ATTRIB_INDEX)) {
						enqueueTagForDelay(tag, (RTN_DELAY*2), true);
					}
				}
			}
			break;
		case 3:		/* Flags only payload */
			// Example: 0x18C sets motion (0x4) and dry contact (0x8) and clears the other three
			// flags.
			v = (cur_payload & 0x4) != 0;
			change = updateBoolean(tag, MOTION_ATTRIB_INDEX, v) || change;
			v = (cur_payload & 0x2) != 0;
			// Verification is requested only when the new value is true and the reader has
			// enhanced verification active for this tag.
			change = updateBooleanVerify(tag, LOWBATT_ATTRIB_INDEX, v, verify && v) || change;
			v = (cur_payload & 0x8) != 0;
			change = updateBooleanVerify(tag, DRY_ATTRIB_INDEX, v, verify && v) || change;
			v = (cur_payload & 0x10) != 0;
			change = updateBooleanVerify(tag, DRY2_ATTRIB_INDEX, v, verify && v) || change;
			v = (cur_payload & 0x20) != 0;
			change = updateBooleanVerify(tag, DRY3_ATTRIB_INDEX, v, verify && v) || change;
			if(tag.readTagAttribute(IRLOCATOR_ATTRIB_INDEX) != null) {	// If not default value
				boolean found = false;
				// The locator is cleared only if all four earlier payloads are flags payloads
				// (0x180 or above); any ID payload or negative entry keeps it.
				for(int i = 0; i < PREV_PAYLOAD_CNT; i++) {
					if(payloads[i] < MIN_FLAGS_PAYLOAD) found = true; /* If no ID flagged */
					if(payloads[i] < 0) found = true;	/* If not valid value */
				}
				if(!found) {
					change = updateString(tag, IRLOCATOR_ATTRIB_INDEX, null) || change;
				}
			}
			// 0x180 carries no active flags, so the tag leaves the delay queue; otherwise its
			// delay becomes the longest age-out plus 60.
			if(cur_payload == MIN_FLAGS_PAYLOAD) {
				enqueueTagForDelay(tag, -1);	/* Clear from queue - no active flags */
			}
			else	/* Else, push forward queue delay */
				enqueueTagForDelay(tag, (tag.getLongestAgeOut() + RTN_DELAY));
			break;
		default:	/* Ignore other payloads */
			break;
		}
		
		return change;
	}

	public void processDelayedTag(Tag t) {
		MantisIITag tag = (MantisIITag)t;
		if(tag.getTagLinkCount() == 0) return;	// If orphaned, don't process further
		// Read old values
    	int cnt = getTagAttributes().length;
		Object[] oldvals = new Object[cnt];
		tag.readTagAttributes(oldvals, 0, cnt);	// Read tag attributes
		if(tag.updateUsingPayload(MIN_FLAGS_PAYLOAD, System.currentTimeMillis())) {
    		MantisIITagGroup tg = (MantisIITagGroup) tag.getTagGroup();
    		tg.reportTagStatusAttributeChange(tag, oldvals);
		}
	}
	
	public boolean isEnhPayloadVerifySupported() {
		return true;
	}
}
