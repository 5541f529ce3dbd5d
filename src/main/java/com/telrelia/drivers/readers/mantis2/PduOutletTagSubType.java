/*
 * Describes a PDU outlet subtag with fifteen attributes covering electrical readings, energy
 * totals, identity and switch state. Three updateTag overloads chain to the fullest form and pass
 * null for the values they omit. That form gathers each non-null argument into parallel index and
 * value arrays and applies them in one SubTag.updateTagAttributes call. Negative numeric readings
 * and a negative timestamp are stored as null, so VALUE_NA and TS_VALUE_NA clear an attribute,
 * while null leaves it unchanged.
 */
package com.telrelia.drivers.readers.mantis2;

public class PduOutletTagSubType extends TagSubType {
	/**
	 * Tag Subtype ID
	 */
	public static final String TAGTYPEID = "pduOutlet";

	public static final String PDUVOLTS_ATTRIB = "outVolts";
	public static final String PDUVOLTS_ATTRIB_LABEL = "Volts";
	public static final String PDUTRUEPOWER_ATTRIB = "outTruePower";
	public static final String PDUTRUEPOWER_ATTRIB_LABEL = "Active Power";
	public static final String PDUPWRFACTOR_ATTRIB = "outPwrFactor";
	public static final String PDUPWRFACTOR_ATTRIB_LABEL = "Power Factor (%)";
	public static final String PDUAPPPOWER_ATTRIB = "outAppPower";
	public static final String PDUAPPPOWER_ATTRIB_LABEL = "Apparent Power";
	public static final String PDUAMPS_ATTRIB = "outAmps";
	public static final String PDUAMPS_ATTRIB_LABEL = "Amperage";
	public static final String PDUCONFIG_ATTRIB = "outConfig";
	public static final String PDUCONFIG_ATTRIB_LABEL = "Outlet Configuration";
	public static final String PDUWATTHOURS_ATTRIB = "outTotalWH";
	public static final String PDUWATTHOURS_ATTRIB_LABEL = "Total True Power (W-h)";
	public static final String PDUAPPPWRHOURS_ATTRIB = "outTotalVAH";
	public static final String PDUAPPPWRHOURS_ATTRIB_LABEL = "Total Apparent Power (VA-h)";
	public static final String PDUWATTHOURSTS_ATTRIB = "outTotalPwrTS";
	public static final String PDUWATTHOURSTS_ATTRIB_LABEL = "Total Power Start Time";
	public static final String PDULABEL_ATTRIB = "outLabel";
	public static final String PDULABEL_ATTRIB_LABEL = "Outlet Label";
	public static final String PDUSWITCH_ATTRIB = "outSwitch";
	public static final String PDUSWITCH_ATTRIB_LABEL = "Outlet Switch";

	/**
	 * Each constant is the position of its attribute in TAGATTRIBS, TAGATTRIBLABS and
	 * TAGDEFATTRIBS, so the three arrays must keep this order.
	 */
	public static final int SUBINDEX_INDEX = 0;
	public static final int PARENTTAG_INDEX = 1;
	public static final int PDUVOLTS_INDEX = 2;
	public static final int PDUTRUEPOWER_INDEX = 3;
	public static final int PDUPWRFACTOR_INDEX = 4;
	public static final int PDUAPPPOWER_INDEX = 5;
	public static final int PDUAMPS_INDEX = 6;
	public static final int PDUCONFIG_INDEX = 7;
	public static final int PDUFEEDSETID_INDEX = 8;
	public static final int PDUTOWERID_INDEX = 9;
	public static final int PDUWATTHOURS_INDEX = 10;
	public static final int PDUAPPPWRHOURS_INDEX = 11;
	public static final int PDUWATTHOURSTS_INDEX = 12;
	public static final int PDULABEL_INDEX = 13;
	public static final int PDUSWITCH_INDEX = 14;
	
	/**
	 * Pass VALUE_NA for a Double reading or TS_VALUE_NA for wh_ts to store null; any negative
	 * value has the same effect.
	 */
	public static final Double VALUE_NA = -1.0;
	public static final Long TS_VALUE_NA = -1L;

	private static final String[] TAGATTRIBS = {"subindex", "parenttag", PDUVOLTS_ATTRIB, PDUTRUEPOWER_ATTRIB,
		PDUPWRFACTOR_ATTRIB, PDUAPPPOWER_ATTRIB, PDUAMPS_ATTRIB, PDUCONFIG_ATTRIB,
		"feedSetID", "towerID", PDUWATTHOURS_ATTRIB, PDUAPPPWRHOURS_ATTRIB,
		PDUWATTHOURSTS_ATTRIB, PDULABEL_ATTRIB, PDUSWITCH_ATTRIB };
	private static final String[] TAGATTRIBLABS = {"Index", "Parent Tag", PDUVOLTS_ATTRIB_LABEL, PDUTRUEPOWER_ATTRIB_LABEL,
		PDUPWRFACTOR_ATTRIB_LABEL, PDUAPPPOWER_ATTRIB_LABEL, PDUAMPS_ATTRIB_LABEL, PDUCONFIG_ATTRIB_LABEL,
		"Feed Line Set ID", "Tower ID", PDUWATTHOURS_ATTRIB_LABEL, PDUAPPPWRHOURS_ATTRIB_LABEL,
		PDUWATTHOURSTS_ATTRIB_LABEL, PDULABEL_ATTRIB_LABEL, PDUSWITCH_ATTRIB_LABEL	};
	/**
	 * All fifteen attributes default to null, so an unreported reading reads as absent.
	 */
	private static final Object[] TAGDEFATTRIBS = {null, null, null, null, null, null, null, null, 
			null, null, null, null, null, null, null };
	
	public PduOutletTagSubType() {
		super();
		setLabel("PDU Outlet Data Tag");
		setTagAttributes(TAGATTRIBS);
		setTagAttributeLabels(TAGATTRIBLABS);
		setTagAttributeDefaultValues(TAGDEFATTRIBS);
		setID(TAGTYPEID);
	}
	
	/**
	 * Leaves tower ID, outlet label, feed set ID and switch state unchanged.
	 */
	public static void updateTag(SubTag tag, Double volts, Double truepower, Double powfact, Double apppower,
								 Double amps, String config, Double tot_wh, Long wh_ts, Double tot_vah) {
		updateTag(tag, volts, truepower, powfact, apppower, amps, config, tot_wh, wh_ts, tot_vah,
				null, null, null);
	}
	/**
	 * Adds tower ID, label and feed set ID, and leaves the switch state unchanged.
	 */
	public static void updateTag(SubTag tag, Double volts, Double truepower, Double powfact, Double apppower,
			 Double amps, String config, Double tot_wh, Long wh_ts, Double tot_vah,
			 Long towerid, String outlabel, Long feedsetid) {
		updateTag(tag, volts, truepower, powfact, apppower, amps, config, tot_wh, wh_ts, tot_vah,
				towerid, outlabel, feedsetid, null);
	}
	/**
	 * Indices are collected in argument order, not index order: for example, the timestamp (12)
	 * comes before apparent energy (11). Each value stays paired with its own index.
	 */
	public static void updateTag(SubTag tag, Double volts, Double truepower, Double powfact, Double apppower,
								 Double amps, String config, Double tot_wh, Long wh_ts, Double tot_vah,
								 Long towerid, String outlabel, Long feedsetid, Boolean sw) {
		if(tag == null) return;
		// Thirteen slots cover every optional attribute, indices 2 through 14, so cnt tops out at
		// 13.
		int idx[] = new int[13];
		Object val[] = new Object[13];
		int cnt = 0;
		if(volts != null) {
			idx[cnt] = PDUVOLTS_INDEX;
			// Example: volts -1.0 stores null, while volts 0.0 is kept, because only values below
			// zero are nulled.
			if(volts < 0.0) val[cnt] = null;
			else val[cnt] = volts; 
			cnt++;
		}
		if(truepower != null) {
			idx[cnt] = PDUTRUEPOWER_INDEX;
			if(truepower < 0.0) val[cnt] = null;
			else val[cnt] = truepower; 
			cnt++;
		}
		if(powfact != null) {
			idx[cnt] = PDUPWRFACTOR_INDEX;
			if(powfact < 0.0) val[cnt] = null;
			else val[cnt] = powfact; 
			cnt++;
		}
		if(apppower != null) {
			idx[cnt] = PDUAPPPOWER_INDEX;
			if(apppower < 0.0) val[cnt] = null;
			else val[cnt] = apppower; 
			cnt++;
		}
		if(amps != null) {
			idx[cnt] = PDUAMPS_INDEX;
			if(amps < 0.0) val[cnt] = null;
			else val[cnt] = amps; 
			cnt++;
		}
		// Strings, IDs and the switch flag are stored as given; only numeric readings and the
		// timestamp follow the negative-to-null rule.
		if(config != null) {
			idx[cnt] = PDUCONFIG_INDEX;
			val[cnt] = config;
			cnt++;
		}
		if(tot_wh != null) {
			idx[cnt] = PDUWATTHOURS_INDEX;
			if(tot_wh < 0.0) val[cnt] = null;
			else val[cnt] = tot_wh; 
			cnt++;
		}
		// The energy start timestamp uses the same rule, so -1L (TS_VALUE_NA) stores null.
		if(wh_ts != null) {
			idx[cnt] = PDUWATTHOURSTS_INDEX;
			if(wh_ts < 0) val[cnt] = null;
			else val[cnt] = wh_ts; 
			cnt++;
		}
		if(tot_vah != null) {
			idx[cnt] = PDUAPPPWRHOURS_INDEX;
			if(tot_vah < 0.0) val[cnt] = null;
			else val[cnt] = tot_vah; 
			cnt++;
		}
		if(towerid != null) {
			idx[cnt] = PDUTOWERID_INDEX;
			val[cnt] = towerid;
			cnt++;
		}
		if(feedsetid != null) {
			idx[cnt] = PDUFEEDSETID_INDEX;
			val[cnt] = feedsetid;
			cnt++;
		}
		if(outlabel != null) {
			idx[cnt] = PDULABEL_INDEX;
			val[cnt] = outlabel;
			cnt++;
		}
		if(sw != null) {
			idx[cnt] = PDUSWITCH_INDEX;
			val[cnt] = sw;
			cnt++;
		}
		// When every argument is null nothing is sent, and the tag gets no update call at all.
		if(cnt != 0) {
			tag.updateTagAttributes(idx, val, cnt);
		}
	}
}
