package com.telrelia.drivers.readers.mantis2;

/**
 * Tag subtype for PDU Phase associated records and tags
 * @see SubTag
 * @category Tag Artifact
 */
public class PduPhaseTagSubType extends TagSubType {
    public static final String TAGTYPEID = "pduPhase";
    /**
     * PDU phase volts, phase-to-neutral attribute ID<br/>
     * Data type: Double <br/>
     * Default: null
     */
    public static final String PDUVOLTS_P2N_ATTRIB = "phVoltsN";
    public static final String PDUVOLTS_P2N_ATTRIB_LABEL = "Volts (phase-to-neutral)";

    /**
     * PDU phase volts, phase-to-phase attribute ID<br/>
     * Data type: Double <br/>
     * Default: null
     */
    public static final String PDUVOLTS_P2P_ATTRIB = "phVoltsP";
    public static final String PDUVOLTS_P2P_ATTRIB_LABEL = "Volts (phase-to-phase)";

    /**
     * PDU phase true power (watts) attribute ID<br/>
     * Data type: Double <br/>
     * Default: null
     */
    public static final String PDUTRUEPOWER_ATTRIB = "phTruePower";
    public static final String PDUTRUEPOWER_ATTRIB_LABEL = "Active Power";

    /**
     * PDU phase power factor (percent) attribute ID<br/>
     * Data type: Double <br/>
     * Default: null
     */
    public static final String PDUPWRFACTOR_ATTRIB = "phPwrFactor";
    public static final String PDUPWRFACTOR_ATTRIB_LABEL = "Power Factor (%)";

    /**
     * PDU phase apparent power (VA) attribute ID<br/>
     * Data type: Double <br/>
     * Default: null
     */
    public static final String PDUAPPPOWER_ATTRIB = "phAppPower";
    public static final String PDUAPPPOWER_ATTRIB_LABEL = "Apparent Power";

    /**
     * PDU phase current attribute ID<br/>
     * Data type: Double <br/>
     * Default: null
     */
    public static final String PDUAMPS_ATTRIB = "phAmps";
    public static final String PDUAMPS_ATTRIB_LABEL = "Amperage";

    /**
     * PDU phase true pwatts hours attribute ID<br/>
     * Data type: Double <br/>
     * Default: null
     */
    public static final String PDUWATTHOURS_ATTRIB = "phTotalWH";
    public static final String PDUWATTHOURS_ATTRIB_LABEL = "Total True Power (W-h)";

    /**
     * PDU phase apparent power watts hours attribute ID<br/>
     * Data type: Double <br/>
     * Default: null
     */
    public static final String PDUAPPPWRHOURS_ATTRIB = "phTotalVAH";
    public static final String PDUAPPPWRHOURS_ATTRIB_LABEL = "Total Apparent Power (VA-h)";

    /**
     * PDU phase start time for total watts hours attribute ID<br/>
     * Data type: Long <br/>
     * Default: null
     */
    public static final String PDUWATTHOURSTS_ATTRIB = "phTotalPwrTS";
    public static final String PDUWATTHOURSTS_ATTRIB_LABEL = "Total Power Start Time";

    /**
     * PDU phase power configuration attribute ID<br/>
     * Data type: String <br/>
     * Default: null
     */
    public static final String PDUCONFIG_ATTRIB = "phConfig";
    public static final String PDUCONFIG_ATTRIB_LABEL = "Phase Configuration";

    /**
     * Attribute positions; each value must match the position of its ID in TAGATTRIBS, the label
     * in TAGATTRIBLABS and the default in TAGDEFATTRIBS. Note feedSetID is 12 and towerID is 13.
     */
    public static final int SUBINDEX_INDEX = 0;
    public static final int PARENTTAG_INDEX = 1;
    public static final int PDUVOLTS_P2N_INDEX = 2;
    public static final int PDUVOLTS_P2P_INDEX = 3;
    public static final int PDUTRUEPOWER_INDEX = 4;
    public static final int PDUPWRFACTOR_INDEX = 5;
    public static final int PDUAPPPOWER_INDEX = 6;
    public static final int PDUAMPS_INDEX = 7;
    public static final int PDUWATTHOURS_INDEX = 8;
    public static final int PDUAPPPWRHOURS_INDEX = 9;
    public static final int PDUWATTHOURSTS_INDEX = 10;
    public static final int PDUCONFIG_INDEX = 11;
    public static final int PDUFEEDSETID_INDEX = 12;
    public static final int PDUTOWERID_INDEX = 13;

    /**
     * Sentinel a caller can pass to updateTag to clear a Double attribute, since any negative
     * value is stored as null.
     */
    public static final Double VALUE_NA = -1.0;
    /**
     * Sentinel for the Long start time attribute; any negative value is stored as null by
     * updateTag.
     */
    public static final Long TS_VALUE_NA = -1L;

    // Our attributes
    private static final String[] TAGATTRIBS = { SUBINDEX_ATTRIB, PARENTTAG_ATTRIB, PDUVOLTS_P2N_ATTRIB,
            PDUVOLTS_P2P_ATTRIB, PDUTRUEPOWER_ATTRIB, PDUPWRFACTOR_ATTRIB, PDUAPPPOWER_ATTRIB, PDUAMPS_ATTRIB,
            PDUWATTHOURS_ATTRIB, PDUAPPPWRHOURS_ATTRIB, PDUWATTHOURSTS_ATTRIB, PDUCONFIG_ATTRIB, "feedSetID",
            "towerID" };
    /**
     * Must have the same length and order as TAGATTRIBS, because labels are looked up by the same
     * index.
     */
    private static final String[] TAGATTRIBLABS = { SUBINDEX_ATTRIB_LABEL, PARENTTAG_ATTRIB_LABEL,
            PDUVOLTS_P2N_ATTRIB_LABEL, PDUVOLTS_P2P_ATTRIB_LABEL, PDUTRUEPOWER_ATTRIB_LABEL, PDUPWRFACTOR_ATTRIB_LABEL,
            PDUAPPPOWER_ATTRIB_LABEL, PDUAMPS_ATTRIB_LABEL, PDUWATTHOURS_ATTRIB_LABEL, PDUAPPPWRHOURS_ATTRIB_LABEL,
            PDUWATTHOURSTS_ATTRIB_LABEL, PDUCONFIG_ATTRIB_LABEL, "Feed Line Set ID", "Tower ID" };
    /**
     * One null default per attribute; the length must stay equal to TAGATTRIBS so every index has
     * a default.
     */
    private static final Object[] TAGDEFATTRIBS = { null, null, null, null, null, null, null, null, null, null, null,
            null, null, null };

    /**
     * Sets the attribute ID, label and default arrays that SubTag reads by index, then registers
     * under TAGTYPEID.
     */
    public PduPhaseTagSubType() {
        this.setLabel("PDU Phase Data Tag");
        this.setTagAttributes(TAGATTRIBS);
        this.setTagAttributeLabels(TAGATTRIBLABS);
        this.setTagAttributeDefaultValues(TAGDEFATTRIBS);
        this.setID(TAGTYPEID);
    }

    /**
     * Update a tag
     * @param tag tag to be updated
     * @param voltsn PDU phase volts, phase-to-neutral
     * @param voltsp PDU phase volts, phase-to-phase
     * @param truepower PDU phase true power (watts)
     * @param powfact PDU phase power factor (percent)
     * @param apppower PDU phase apparent power (VA)
     * @param amps PDU phase current
     * @param tot_wh PDU phase true pwatts hours
     * @param wh_ts PDU phase start time for total watts hours
     * @param tot_vah PDU phase apparent power watts hours
     * @param config PDU phase power configuration
     */
    public static void updateTag(SubTag tag, Double voltsn, Double voltsp, Double truepower, Double powfact,
            Double apppower, Double amps, Double tot_wh, Long wh_ts, Double tot_vah, String config) {
        // Passes null for tower and feed set ID, so this overload never changes those two
        // attributes.
        updateTag(tag, voltsn, voltsp, truepower, powfact, apppower, amps, tot_wh, wh_ts, tot_vah, config, null, null);
    }


    /**
     * Update a tag; null arguments leave the attribute unchanged, negative values clear it
     * @param tag tag to be updated
     * @param voltsn PDU phase volts, phase-to-neutral
     * @param voltsp PDU phase volts, phase-to-phase
     * @param truepower PDU phase true power (watts)
     * @param powfact PDU phase power factor (percent)
     * @param apppower PDU phase apparent power (VA)
     * @param amps PDU phase current
     * @param tot_wh PDU phase true pwatts hours
     * @param wh_ts PDU phase start time for total watts hours
     * @param tot_vah PDU phase apparent power watts hours
     * @param config PDU phase power configuration
     * @param towerid PDU TowerID
     * @param feedsetid PDU FeedSetID
     */
    public static void updateTag(SubTag tag, Double voltsn, Double voltsp, Double truepower, Double powfact,
            Double apppower, Double amps, Double tot_wh, Long wh_ts, Double tot_vah, String config, Long towerid,
            Long feedsetid) {
        if (tag == null) {
            return;
        }
        // Sized for the twelve optional arguments, so cnt can never exceed 12 even when all are
        // given.
        int[] idx = new int[12];
        Object[] val = new Object[12];
        int cnt = 0;
        if (voltsn != null) {
            idx[cnt] = PDUVOLTS_P2N_INDEX;
            // Negative readings stand for "not available": the attribute is set to null rather
            // than left unchanged. For example, -1.0 clears it, 0.0 stores zero.
            if (voltsn < 0)
                val[cnt] = null;
            else
                val[cnt] = voltsn;
            cnt++;
        }
        if (voltsp != null) {
            idx[cnt] = PDUVOLTS_P2P_INDEX;
            if (voltsp < 0)
                val[cnt] = null;
            else
                val[cnt] = voltsp;
            cnt++;
        }
        if (truepower != null) {
            idx[cnt] = PDUTRUEPOWER_INDEX;
            if (truepower < 0)
                val[cnt] = null;
            else
                val[cnt] = truepower;
            cnt++;
        }
        if (powfact != null) {
            idx[cnt] = PDUPWRFACTOR_INDEX;
            if (powfact < 0)
                val[cnt] = null;
            else
                val[cnt] = powfact;
            cnt++;
        }
        if (apppower != null) {
            idx[cnt] = PDUAPPPOWER_INDEX;
            if (apppower < 0)
                val[cnt] = null;
            else
                val[cnt] = apppower;
            cnt++;
        }
        if (amps != null) {
            idx[cnt] = PDUAMPS_INDEX;
            if (amps < 0)
                val[cnt] = null;
            else
                val[cnt] = amps;
            cnt++;
        }
        if (tot_wh != null) {
            idx[cnt] = PDUWATTHOURS_INDEX;
            if (tot_wh < 0)
                val[cnt] = null;
            else
                val[cnt] = tot_wh;
            cnt++;
        }
        // The start time follows the same rule as the Doubles: -1 clears it, and 0 or more is
        // stored.
        if (wh_ts != null) {
            idx[cnt] = PDUWATTHOURSTS_INDEX;
            if (wh_ts < 0)
                val[cnt] = null;
            else
                val[cnt] = wh_ts;
            cnt++;
        }
        if (tot_vah != null) {
            idx[cnt] = PDUAPPPWRHOURS_INDEX;
            if (tot_vah < 0)
                val[cnt] = null;
            else
                val[cnt] = tot_vah;
            cnt++;
        }
        // Config, tower ID and feed set ID have no negative-clears rule; any non-null value is
        // stored as given.
        if (config != null) {
            idx[cnt] = PDUCONFIG_INDEX;
            val[cnt] = config;
            cnt++;
        }
        if (towerid != null) {
            idx[cnt] = PDUTOWERID_INDEX;
            val[cnt] = towerid;
            cnt++;
        }
        if (feedsetid != null) {
            idx[cnt] = PDUFEEDSETID_INDEX;
            val[cnt] = feedsetid;
            cnt++;
        }
        // When every argument is null, nothing is sent, so no attribute-change notice is raised.
        if (cnt != 0) { /* If anything to update, do it */
            tag.updateTagAttributes(idx, val, cnt);
        }
    }
}
