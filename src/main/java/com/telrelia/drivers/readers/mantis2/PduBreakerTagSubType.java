/*
 * Describes a PDU breaker subtag with seven attributes (index, parent tag, amps, tripped,
 * configuration, feed line set ID and tower ID). Static helpers write any subset of the last five
 * attributes in one batch. Each non-null argument adds one index/value pair, and the batch goes to
 * SubTag.updateTagAttributes only if at least one pair was collected.
 */
package com.telrelia.drivers.readers.mantis2;

public class PduBreakerTagSubType extends TagSubType {
	/**
	 * Tag Subtype ID
	 */
	public static final String TAGTYPEID = "pduBreaker";
	
	public static final String PDUAMPS_ATTRIB = "brkAmps";
	public static final String PDUAMPS_ATTRIB_LABEL = "Amperage";
	public static final String PDUTRIPPED_ATTRIB = "brkTripped";
	public static final String PDUTRIPPED_ATTRIB_LABEL = "Breaker Tripped";
	public static final String PDUCONFIG_ATTRIB = "brkConfig";
	public static final String PDUCONFIG_ATTRIB_LABEL = "Breaker Configuration";

	/**
	 * These are positions in TAGATTRIBS; updateTag never writes indices 0 and 1.
	 */
	public static final int PDUAMPS_INDEX = 2;
	public static final int PDUTRIPPED_INDEX = 3;
	public static final int PDUCONFIG_INDEX = 4;
	public static final int PDUFEEDSETID_INDEX = 5;
	public static final int PDUTOWERID_INDEX = 6;

	/**
	 * Callers pass a negative amperage such as this to clear the attribute, because updateTag
	 * stores null for any amps below 0.
	 */
	public static final Double VALUE_NA = -1.0;
	
	private static final String[] TAGATTRIBS = {"subindex", "parenttag", PDUAMPS_ATTRIB, PDUTRIPPED_ATTRIB, PDUCONFIG_ATTRIB, "feedSetID", "towerID" };
	private static final String[] TAGATTRIBLABS = {"Index", "Parent Tag", PDUAMPS_ATTRIB_LABEL, PDUTRIPPED_ATTRIB_LABEL, PDUCONFIG_ATTRIB_LABEL, "Feed Line Set ID", "Tower ID" };
	private static final Object[] TAGDEFATTRIBS = {null, null, null, null, null, null, null };
	
	public PduBreakerTagSubType() {
		super();
		setLabel("PDU Breaker Data Tag");
		setTagAttributes(TAGATTRIBS);
		setTagAttributeLabels(TAGATTRIBLABS);
		setTagAttributeDefaultValues(TAGDEFATTRIBS);
		setID(TAGTYPEID);
	}
	
	/**
	 * Shorter form in which only amps and tripped can change.
	 */
	public static void updateTag(SubTag tag, Double amps, Boolean tripped) {
		updateTag(tag, amps, tripped, null, null, null);
	}
	public static void updateTag(SubTag tag, Double amps, Boolean tripped, Long towerid, String config, Long feedsetid) {
		if(tag == null) return;
		// There are five slots, one per optional argument, and each check adds at most one entry,
		// so cnt never exceeds 5.
		int idx[] = new int[5];
		Object val[] = new Object[5];
		int cnt = 0;
		if(amps != null) {
			idx[cnt] = PDUAMPS_INDEX;
			if(amps < 0.0) val[cnt] = null;
			else val[cnt] = amps; 
			cnt++;
		}
		if(tripped != null) {
			idx[cnt] = PDUTRIPPED_INDEX;
			val[cnt] = tripped;
			cnt++;
		}
		if(config != null) {
			idx[cnt] = PDUCONFIG_INDEX;
			val[cnt] = config;
			cnt++;
		}
		if(feedsetid != null) {
			idx[cnt] = PDUFEEDSETID_INDEX;
			val[cnt] = feedsetid;
			cnt++;
		}
		if(towerid != null) {
			idx[cnt] = PDUTOWERID_INDEX;
			val[cnt] = towerid;
			cnt++;
		}
		if(cnt != 0) {
			tag.updateTagAttributes(idx, val, cnt);
		}
	}
}
