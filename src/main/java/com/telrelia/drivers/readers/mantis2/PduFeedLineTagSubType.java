/*
 * Describes a PDU feed line subtag with eight attributes. A static updateTag writes any non-null
 * subset of its six measurement and identity values in one call to SubTag.updateTagAttributes. A
 * null argument leaves its attribute untouched, while a negative amperage stores null. The call is
 * skipped when every argument is null.
 */
package com.telrelia.drivers.readers.mantis2;

public class PduFeedLineTagSubType extends TagSubType {
	/**
	 * Tag Subtype ID
	 */
	public static final String TAGTYPEID = "pduFeedLine";
	
	public static final String PDUAMPS_ATTRIB = "feedAmps";
	public static final String PDUAMPS_ATTRIB_LABEL = "Amperage";
	public static final String PDUCONFIG_ATTRIB = "feedConfig";
	public static final String PDUCONFIG_ATTRIB_LABEL = "Line ID";
	public static final String PDUOVERLOAD_ATTRIB = "feedOverload";
	public static final String PDUOVERLOAD_ATTRIB_LABEL = "Line Overload";
	public static final String PDULOADWARNING_ATTRIB = "feedLoadWarning";
	public static final String PDULOADWARNING_ATTRIB_LABEL = "Line Load Warning";

	/**
	 * Positions in TAGATTRIBS, whose layout differs from the breaker subtype: configuration sits
	 * at 3, and overload and load warning sit at 6 and 7.
	 */
	public static final int PDUAMPS_INDEX = 2;
	public static final int PDUCONFIG_INDEX = 3;
	public static final int PDUFEEDSETID_INDEX = 4;
	public static final int PDUTOWERID_INDEX = 5;
	public static final int PDUOVERLOAD_INDEX = 6;
	public static final int PDULOADWARNING_INDEX = 7;

	/**
	 * Sentinel for amps: any negative amperage, such as this, is stored as null.
	 */
	public static final Double VALUE_NA = -1.0;
	
	private static final String[] TAGATTRIBS = {"subindex", "parenttag", PDUAMPS_ATTRIB, PDUCONFIG_ATTRIB,
		"feedSetID", "towerID", PDUOVERLOAD_ATTRIB, PDULOADWARNING_ATTRIB };
	private static final String[] TAGATTRIBLABS = {"Index", "Parent Tag", PDUAMPS_ATTRIB_LABEL, PDUCONFIG_ATTRIB_LABEL,
			"feedSetID", "Tower ID", PDUOVERLOAD_ATTRIB_LABEL, PDULOADWARNING_ATTRIB_LABEL };
	private static final Object[] TAGDEFATTRIBS = {null, null, null, null, null, null, null, null };
	
	public PduFeedLineTagSubType() {
		super();
		setLabel("PDU Feed Line Data Tag");
		setTagAttributes(TAGATTRIBS);
		setTagAttributeLabels(TAGATTRIBLABS);
		setTagAttributeDefaultValues(TAGDEFATTRIBS);
		setID(TAGTYPEID);
	}
	
	/**
	 * Example: amps -1.0 and overload TRUE with everything else null yield indices {2, 6} with
	 * values {null, TRUE}.
	 */
	public static void updateTag(SubTag tag, Double amps, String config, Long towerid, Boolean overload, Boolean loadwarn, Long feedsetid) {
		if(tag == null) return;
		// The six slots match the six optional arguments, so cnt tops out at 6.
		int idx[] = new int[6];
		Object val[] = new Object[6];
		int cnt = 0;
		if(amps != null) {
			idx[cnt] = PDUAMPS_INDEX;
			if(amps < 0.0) val[cnt] = null;
			else val[cnt] = amps; 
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
		if(overload != null) {
			idx[cnt] = PDUOVERLOAD_INDEX;
			val[cnt] = overload;
			cnt++;
		}
		if(loadwarn != null) {
			idx[cnt] = PDULOADWARNING_INDEX;
			val[cnt] = loadwarn;
			cnt++;
		}
		if(cnt != 0) {
			tag.updateTagAttributes(idx, val, cnt);
		}
	}
}
