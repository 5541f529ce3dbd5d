package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.AbstractTagType;
import com.telrelia.drivers.readers.TagGroup;

import java.util.List;

/**
 * Mantis-II tag type definition
 */
public abstract class MantisIITagType extends AbstractTagType {
    /**
     * Motion tag attribute ID
     */
    public static final String MOTION_ATTRIB = "motion";
    /**
     * Motion tag attribute label
     */
    public static final String MOTION_ATTRIB_LABEL = "Motion";
    /**
     * Tamper tag attribute ID
     */
    public static final String TAMPER_ATTRIB = "tamper";
    /**
     * Tamper tag attribute label
     */
    public static final String TAMPER_ATTRIB_LABEL = "Tamper";
    /**
     * Low battery tag attribute ID
     */
    public static final String LOWBATT_ATTRIB = "lowbattery";
    /**
     * Low battery tag attribute label
     */
    public static final String LOWBATT_ATTRIB_LABEL = "Low Battery";
    /**
     * Panic button attribute ID
     */
    public static final String PANIC_ATTRIB = "panic";
    /**
     * Panic button attribute label
     */
    public static final String PANIC_ATTRIB_LABEL = "Panic";
    /**
     * Door open attribute ID
     */
    public static final String DOOR_ATTRIB = "dooropen";
    /**
     * Door open attribute label
     */
    public static final String DOOR_ATTRIB_LABEL = "Door Open";
    /**
     * Lock open attribute ID
     */
    public static final String LOCKOPEN_ATTRIB = "lockopen";
    /**
     * Lock open attribute label
     */
    public static final String LOCKOPEN_ATTRIB_LABEL = "Lock Open";
    /**
     * Lock closed attribute ID
     */
    public static final String LOCKCLOSED_ATTRIB = "lockclosed";
    /**
     * Lock closed attribute label
     */
    public static final String LOCKCLOSED_ATTRIB_LABEL = "Lock Closed";
    /**
     * IR locator ID attribute ID
     */
    public static final String IRLOCATOR_ATTRIB = "irlocator";
    /**
     * IR locator ID attribute label
     */
    public static final String IRLOCATOR_ATTRIB_LABEL = "IR Locator";
    /**
     * Motion count attribute ID
     */
    public static final String MOTIONCOUNT_ATTRIB = "motioncount";
    /**
     * Motion count attribute label
     */
    public static final String MOTIONCOUNT_ATTRIB_LABEL = "Motion Count";
    /**
     * Lock state count attribute ID
     */
    public static final String LOCKCOUNT_ATTRIB = "lockcount";
    /**
     * Lock state count attribute label
     */
    public static final String LOCKCOUNT_ATTRIB_LABEL = "Lock Count";
    /**
     * User payload attribute ID
     */
    public static final String USERPAYLOAD_ATTRIB = "userpayload";
    /**
     * User payload attribute label
     */
    public static final String USERPAYLOAD_ATTRIB_LABEL = "User Payload";
    /**
     * Sensor temperature attribute ID
     */
    public static final String TEMPERATURE_ATTRIB = "temp";
    /**
     * Sensor temperature attribute label
     */
    public static final String TEMPERATURE_ATTRIB_LABEL = "Temperature (C)";
    /**
     * Sensor humidity attribute ID
     */
    public static final String HUMIDITY_ATTRIB = "humidity";
    /**
     * Sensor humidity attribute label
     */
    public static final String HUMIDITY_ATTRIB_LABEL = "Humidity (%)";
    /**
     * Sensor pressure attribute ID
     */
    public static final String PRESSURE_ATTRIB = "pressure";
    /**
     * Sensor pressure attribute label
     */
    public static final String PRESSURE_ATTRIB_LABEL = "Pressure (PSI)";
    /**
     * Sensor low battery attribute ID (the low battery indication on the tag refers to the tag's battery, not the sensor battery)
     */
    public static final String SENSOR_LOWBATT_ATTRIB = "sensorlowbatt";
    /**
     * Sensor low battery attribute label
     */
    public static final String SENSOR_LOWBATT_ATTRIB_LABEL = "Low Sensor Battery";
    /**
     * DryContact attribute ID
     */
    public static final String DRY_ATTRIB = "dryopen";
    /**
     * DryContact attribute label
     */
    public static final String DRY_ATTRIB_LABEL = "Dry Contact Open";
    /**
     * DryContact2 attribute ID
     */
    public static final String DRY2_ATTRIB = "dryopen2";
    /**
     * DryContact2 attribute label
     */
    public static final String DRY2_ATTRIB_LABEL = "Dry Contact #2 Open";
    /**
     * DryContact3 attribute ID
     */
    public static final String DRY3_ATTRIB = "dryopen3";
    /**
     * DryContact3 attribute label
     */
    public static final String DRY3_ATTRIB_LABEL = "Dry Contact #3 Open";
    /**
     * Fluid detection attribute ID
     */
    public static final String FLUID_ATTRIB = "fluid";
    /**
     * Fluid detection attribute label
     */
    public static final String FLUID_ATTRIB_LABEL = "Fluid Detected";
    /**
     * Sensor disconnect attribute ID
     */
    public static final String SENSORDISCONNECT_ATTRIB = "disconnect";
    /**
     * Sensor disconnect attribute label
     */
    public static final String SENSORDISCONNECT_ATTRIB_LABEL = "Sensor Disconnected";
    /**
     * Dew point attribute ID
     */
    public static final String DEWPOINT_ATTRIB = "dewpoint";
    /**
     * Dew point attribute label
     */
    public static final String DEWPOINT_ATTRIB_LABEL = "Dew Point (C)";
    /**
     * PDU Disconnect attribute ID
     */
    public static final String PDUDISCONNECT_ATTRIB = "pduDisconnect";
    /**
     * PDU Disconnect attribute label
     */
    public static final String PDUDISCONNECT_ATTRIB_LABEL = "PDU Disconnected";
    /**
     * PDU Model attribute ID
     */
    public static final String PDUMODEL_ATTRIB = "pduModel";
    /**
     * PDU Model attribute label
     */
    public static final String PDUMODEL_ATTRIB_LABEL = "Model";
    /**
     * PDU Serial Number attribute ID
     */
    public static final String PDUSERIAL_ATTRIB = "pduSerial";
    /**
     * PDU Serial Number attribute label
     */
    public static final String PDUSERIAL_ATTRIB_LABEL = "Serial Number";
    /**
     * Loss rate attribute ID
     */
    public static final String MSGLOSS_ATTRIB = "msgLoss";
    /**
     * Loss rate attribute label
     */
    public static final String MSGLOSS_ATTRIB_LABEL = "Message Loss Rate(%)";
    /**
     * PDU Message Loss Rate attribute ID
     */
    public static final String PDUMSGLOSS_ATTRIB = "msgLoss";
    /**
     * PDU Message Loss Rate attribute label
     */
    public static final String PDUMSGLOSS_ATTRIB_LABEL = "Message Loss Rate(%)";
    /**
     * PDU True Power attribute ID
     */
    public static final String PDUTRUEPOWER_ATTRIB = "pduTruePower";
    /**
     * PDU True Power attribute label
     */
    public static final String PDUTRUEPOWER_ATTRIB_LABEL = "Active Power";
    /**
     * PDU Apparent Power attribute ID
     */
    public static final String PDUAPPPOWER_ATTRIB = "pduAppPower";
    /**
     * PDU Apparent Power attribute label
     */
    public static final String PDUAPPPOWER_ATTRIB_LABEL = "Apparent Power";
    /**
     * PDU Power Factor attribute ID
     */
    public static final String PDUPWRFACT_ATTRIB = "pduPwrFactor";
    /**
     * PDU Power Factor label
     */
    public static final String PDUPWRFACT_ATTRIB_LABEL = "Power Factor";
    /**
     * PDU Total True Power attribute ID
     */
    public static final String PDUWATTHOURS_ATTRIB = "pduTotalWH";
    /**
     * PDU Total True Power attribute label
     */
    public static final String PDUWATTHOURS_ATTRIB_LABEL = "Total True Power (W-h)";
    /**
     * PDU Total Apparent Power attribute ID
     */
    public static final String PDUAPPPWRHOURS_ATTRIB = "pduTotalVAH";
    /**
     * PDU Total Apparent Power attribute label
     */
    public static final String PDUAPPPWRHOURS_ATTRIB_LABEL = "Total Apparent Power (VA-h)";
    /**
     * PDU Total Power start date attribute ID
     */
    public static final String PDUWATTHOURSTS_ATTRIB = "pduTotalPwrTS";
    /**
     * PDU Power Start Date attribute label
     */
    public static final String PDUWATTHOURSTS_ATTRIB_LABEL = "Total Power Start Time";
    /**
     * Diff Pressure Sensor attribute ID
     */
    public static final String DIFFPRESS_ATTRIB = "diffpress";
    /**
     * Diff Pressure Sensor attribute label
     */
    public static final String DIFFPRESS_ATTRIB_LABEL = "Differential Pressure (Pa)";
    /**
     * Average Diff Pressure Sensor attribute ID
     */
    public static final String AVGDIFFPRESS_ATTRIB = "avgdiffpress";
    /**
     * Average Diff Pressure Sensor attribute label
     */
    public static final String AVGDIFFPRESS_ATTRIB_LABEL = "Average Differential Pressure (Pa)";
    /**
     * PDU Tower ID attribute ID
     */
    public static final String PDUTOWERID_ATTRIB = "towerID";
    /**
     * PDU Tower ID attribute label
     */
    public static final String PDUTOWERID_ATTRIB_LABEL = "Tower ID";
    /**
     * PDU Feed Set ID attribute ID
     */
    public static final String PDUFEEDSETID_ATTRIB = "feedSetID";
    /**
     * PDU Feed Set ID attribute label
     */
    public static final String PDUFEEDSETID_ATTRIB_LABEL = "Feed Line Set ID";
    /**
     * PDU Tower Serial List ID attribute ID
     */
    public static final String PDUSERIALLIST_ATTRIB = "pduSerialList";
    /**
     * PDU Tower Serial List ID attribute label
     */
    public static final String PDUSERIALLIST_ATTRIB_LABEL = "Tower Serial Numbers";
    /**
     * PDU Tower Model List ID attribute ID
     */
    public static final String PDUMODELLIST_ATTRIB = "pduModelList";
    /**
     * PDU Tower Model List ID attribute label
     */
    public static final String PDUMODELLIST_ATTRIB_LABEL = "Tower Model Numbers";
    /**
     * PDU Tower Disconnected ID attribute ID
     */
    public static final String PDUTOWERDISCONNECT_ATTRIB = "pduTowerDisconnect";
    /**
     * PDU Tower Disconnect attribute label
     */
    public static final String PDUTOWERDISCONNECT_ATTRIB_LABEL = "Tower Disconnect";
    /**
     * PDU Disconnected Towers ID attribute ID
     */
    public static final String PDUDISCONNECTEDTOWERS_ATTRIB = "pduDisconnectedTowers";
    /**
     * PDU Disconnected Towers attribute label
     */
    public static final String PDUDISCONNECTEDTOWERS_ATTRIB_LABEL = "Disconnected Towers";
    /**
     * PDU tower count attribute ID
     */
    public static final String PDUTOWERCOUNT_ATTRIB = "pduTowerCount";
    /**
     * PDU tower count attribute label
     */
    public static final String PDUTOWERCOUNT_ATTRIB_LABEL = "Tower Count";
    /**
     * PDU firmware incompatibility attribute ID
     */
    public static final String PDUFIRMWAREINCOMPAT_ATTRIB = "pduFWUpgradeNeeded";
    /**
     * PDU firmware incompatibility attribute label
     */
    public static final String PDUFIRMWAREINCOMPAT_ATTRIB_LABEL = "Firmware Upgrade Needed";
    /**
     * button 0 attribute ID
     */
    public static final String BUTTON0_ATTRIB = "button0";
    /**
     * button 0 label
     */
    public static final String BUTTON0_ATTRIB_LABEL = "1st Button";
    /**
     * button 1 attribute ID
     */
    public static final String BUTTON1_ATTRIB = "button1";
    /**
     * button 1 label
     */
    public static final String BUTTON1_ATTRIB_LABEL = "2nd Button";
    /**
     * button 2 attribute ID
     */
    public static final String BUTTON2_ATTRIB = "button2";
    /**
     * button 2 label
     */
    public static final String BUTTON2_ATTRIB_LABEL = "3rd Button";

    /**
     * Treatment code, sub-code and payload count are fixed at construction; subclasses read them
     * only through the getters below.
     */
    private int treatmentcode;
    private char treatmentsubcode;
    private int payloadcount;
    
    /**
     * Constructor for Mantis-II tag type
     * @param tc - tag type high order bits
     * @param tsc - tag type treatment sub-code
     * @param pc - payload count required for identification
     * @param extra_attribs - additional tag group attributes, or null
     */
    protected MantisIITagType(int tc, char tsc, int pc, String[] extra_attribs) {
        treatmentcode = tc;
        treatmentsubcode = tsc;
        payloadcount = pc;
        // With extra attributes, the group list is the shared group attributes followed by the
        // extras, so the shared ones keep their indexes at the front.
        if (extra_attribs != null) {
            String[] list = new String[MantisIITagGroup.GROUPATTRIBLIST.length + extra_attribs.length];
            System.arraycopy(MantisIITagGroup.GROUPATTRIBLIST, 0, list, 0, MantisIITagGroup.GROUPATTRIBLIST.length);
            System.arraycopy(extra_attribs, 0, list, MantisIITagGroup.GROUPATTRIBLIST.length, extra_attribs.length);
            setTagGroupAttributes(list);
            // Only the shared group attributes are marked distinct; the extras added above are
            // not.
            setTagGroupDistinctAttributes(MantisIITagGroup.GROUPATTRIBLIST);
        }
        else {
            // Without extras the shared array itself is passed, not a copy, so nothing here may
            // modify it.
            setTagGroupAttributes(MantisIITagGroup.GROUPATTRIBLIST);
        }
    }
    /**
     * Constructor for Mantis-II tag type
     * @param tc - tag type high order bits
     * @param tsc - tag type treatment sub-code
     * @param pc - payload count required for identification
     */
    protected MantisIITagType(int tc, char tsc, int pc) {
        // A null extra list means the tag group gets only the shared group attributes.
        this(tc, tsc, pc, null);
    }
    /**
     * Get treatment code for type
     * @return treatment high order bits for tag
     */
    public int getTreatmentCode() {
        return treatmentcode;
    }
    /**
     * Get treatment sub-code for type
     * @return treatment subcode for tag
     */
    public char getTreatmentSubcode() {
        return treatmentsubcode;
    }
    /**
     * Get payload count needed for payload parsing
     * @return payload count
     */
    public int getRequiredPayloadCount() {
        return payloadcount;
    }
    /**
     * Parse packet payload - does nothing by default
     * @param cur_payload - most recent packet payload
     * @param cur_timestamp - timestamp of most recent payload
     * @param payloads - array of previous packet payloads in order (index = 0 is most recent, then 1, then 2, etc ...)
     * @param payloadtimes - array of receipt timestamps (milliseconds) of previous packet payloads in order
     * @param tag - tag being parsed
     * @return true if attributes changed, false if not
     */
    @SuppressWarnings({"unused"})
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag) {
        // Subclasses that decode payloads override this five-argument form; the reader-aware
        // overload below forwards here unless it is overridden too.
        return false;
    }
    /**
     * Parse packet payload - does nothing by default
     * @param cur_payload - most recent packet payload
     * @param cur_timestamp - timestamp of most recent payload
     * @param payloads - array of previous packet payloads in order (index = 0 is most recent, then 1, then 2, etc ...)
     * @param payloadtimes - array of receipt timestamps (milliseconds) of previous packet payloads in order
     * @param tag - tag being parsed
     * @param rdr - reader that received packet
     * @return true if attributes changed, false if not
     */
    public boolean parsePayload(int cur_payload, long cur_timestamp, int[] payloads, long[] payloadtimes, MantisIITag tag, MantisIIReader rdr) {
        // Overriding only this form bypasses the five-argument version, so a subclass should
        // override one form or the other.
        return parsePayload(cur_payload, cur_timestamp, payloads, payloadtimes, tag);
    }
    /**
     * Create TagGroup of the proper class for this AbstractTagType
     *
     * @return corresponding TagGroup object
     */
    @Override
    public TagGroup createTagGroup() {
        return new MantisIITagGroup(this);
    }
    /**
     * Get specification version supported by this tag type: returns 1
     * @return specification version ID
     */
    public int getVersion() {
        return 1;
    }
    /**
     * Set tag offline cleanly
     * @param tag - tag to set offline
     */
    public void setTagOffline(MantisIITag tag) {
    }

    /**
     * Equivalent to the verify form with verify off, so a differing value is stored at once.
     */
    protected static final boolean updateBoolean(MantisIITag tag, int index, boolean val) {
        return updateBooleanVerify(tag, index, val, false);
    }
    /**
     * Every update helper keeps the same rules. A blocked index is never written. An equal value
     * that is not default-flagged is kept and only clears the pending mark, returning false. With
     * verify on, the first differing value only sets the pending mark and returns false, so a
     * change needs two reports in a row. Otherwise the value is stored, both flags are cleared and
     * true is returned.
     */
    protected static final boolean updateBooleanVerify(MantisIITag tag, int index, boolean val, boolean verify) {
        if (tag.isBlockedUpdateTagAttrib(index)) {
            return false;
        }
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        // A default-flagged slot is always overwritten even when it holds an equal value, so the
        // first real report replaces the default and reports a change.
        if ((o != null) && (o instanceof Boolean) && ((Boolean)o == val) && !tag.isDefaultFlagged(index)) {
            tag.clearPendingUpdate(index);
        }
        else if (verify && !tag.getPendingUpdate(index) && !tag.isDefaultFlagged(index)) {
            tag.setPendingUpdate(index);
            return false;
        }
        else {
            if(val) {
                obj[index] = Boolean.TRUE;
            }
            else {
                obj[index] = Boolean.FALSE;
            }
            tag.clearDefaultFlag(index);
            tag.clearPendingUpdate(index);
            return true;
        }
        return false;
    }
    protected static final boolean updateInt(MantisIITag tag, int index, int val) {
        return updateIntVerify(tag, index, val, false);
    }
    /**
     * Same rules as updateBooleanVerify. The Integer compare unboxes the stored value, so equal
     * values match by value.
     */
    protected static final boolean updateIntVerify(MantisIITag tag, int index, int val, boolean verify) {
        if (tag.isBlockedUpdateTagAttrib(index)) {
            return false;
        }
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        if ((o != null) && (o instanceof Integer) && ((Integer)o == val) && !tag.isDefaultFlagged(index)) {
            tag.clearPendingUpdate(index);
        }
        else if (verify && !tag.getPendingUpdate(index) && !tag.isDefaultFlagged(index)) {
            tag.setPendingUpdate(index);
            return false;
        }
        else {
            obj[index] = val;
            tag.clearDefaultFlag(index);
            tag.clearPendingUpdate(index);
            return true;
        }
        return false;
    }
    protected static final boolean updateLong(MantisIITag tag, int index, long val) {
        return updateLongVerify(tag, index, val, false);
    }
    /**
     * Same rules as updateBooleanVerify. The Long compare unboxes the stored value, so it compares
     * by value.
     */
    protected static final boolean updateLongVerify(MantisIITag tag, int index, long val, boolean verify) {
        if (tag.isBlockedUpdateTagAttrib(index)) {
            return false;
        }
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        if ((o != null) && (o instanceof Long) && ((Long)o == val) && !tag.isDefaultFlagged(index)) {
            tag.clearPendingUpdate(index);
        }
        else if (verify && !tag.getPendingUpdate(index) && !tag.isDefaultFlagged(index)) {
            tag.setPendingUpdate(index);
            return false;
        }
        else {
            obj[index] = val;
            tag.clearDefaultFlag(index);
            tag.clearPendingUpdate(index);
            return true;
        }
        return false;
    }
    protected static final boolean updateDouble(MantisIITag tag, int index, double val) {
        return updateDoubleVerify(tag, index, val, false, 0.0);
    }
    protected static final boolean updateDoubleVerify(MantisIITag tag, int index, double val, boolean verify) {
        return updateDoubleVerify(tag, index, val, verify, 0.0);
    }
    /**
     * Same rules as updateBooleanVerify, plus a tolerance. With verify on, a new value strictly
     * within max_unverified_delta of the stored Double is stored at once. With the default delta
     * of 0.0 nothing is within range, so every change needs confirmation.
     */
    protected static final boolean updateDoubleVerify(MantisIITag tag, int index, double val, boolean verify, double max_unverified_delta) {
        if (tag.isBlockedUpdateTagAttrib(index)) {
            return false;
        }
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        if ((o != null) && (o instanceof Double) && ((Double)o == val) && !tag.isDefaultFlagged(index)) {
            tag.clearPendingUpdate(index);
        }
        else if (verify && !tag.getPendingUpdate(index) && !tag.isDefaultFlagged(index) && ((o == null) || !(Math.abs((Double)o - val) < max_unverified_delta))) {
            tag.setPendingUpdate(index);
            return false;
        }
        else {
            obj[index] = val;
            tag.clearDefaultFlag(index);
            tag.clearPendingUpdate(index);
            return true;
        }
        return false;
    }
    protected static final boolean updateString(MantisIITag tag, int index, String val) {
        return updateStringVerify(tag, index, val, false);
    }
    /**
     * Same rules as updateBooleanVerify, using equals(). A null val never matches a stored value,
     * so it is treated as a change.
     */
    protected static final boolean updateStringVerify(MantisIITag tag, int index, String val, boolean verify) {
        if (tag.isBlockedUpdateTagAttrib(index)) {
            return false;
        }
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        if ((o != null) && (o instanceof String) && ((String)o).equals(val) && !tag.isDefaultFlagged(index)) {
            tag.clearPendingUpdate(index);
        }
        else if (verify && !tag.getPendingUpdate(index) && !tag.isDefaultFlagged(index)) {
            tag.setPendingUpdate(index);
            return false;
        }
        else {
            obj[index] = val;
            tag.clearDefaultFlag(index);
            tag.clearPendingUpdate(index);
            return true;
        }
        return false;
    }
    protected static final boolean updateStringList(MantisIITag tag, int index, List<String> val) {
        return updateStringListVerify(tag, index, val, false);
    }
    /**
     * Same rules as updateBooleanVerify, comparing whole lists with equals(). The list is stored
     * by reference, not copied.
     */
    protected static final boolean updateStringListVerify(MantisIITag tag, int index, List<String> val, boolean verify) {
        if (tag.isBlockedUpdateTagAttrib(index)) {
            return false;
        }
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        if ((o != null) && (o instanceof List) && ((List<String>)o).equals(val) && !tag.isDefaultFlagged(index)) {
            tag.clearPendingUpdate(index);
        }
        else if (verify && !tag.getPendingUpdate(index) && !tag.isDefaultFlagged(index)) {
            tag.setPendingUpdate(index);
            return false;
        }
        else {
            obj[index] = val;
            tag.clearDefaultFlag(index);
            tag.clearPendingUpdate(index);
            return true;
        }
        return false;
    }
    /**
     * Same rules as updateStringListVerify, for lists of Long.
     */
    protected static final boolean updateLongListVerify(MantisIITag tag, int index, List<Long> val, boolean verify) {
        if (tag.isBlockedUpdateTagAttrib(index)) {
            return false;
        }
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        if ((o != null) && (o instanceof List) && ((List<Long>)o).equals(val) && !tag.isDefaultFlagged(index)) {
            tag.clearPendingUpdate(index);
        }
        else if (verify && !tag.getPendingUpdate(index) && !tag.isDefaultFlagged(index)) {
            tag.setPendingUpdate(index);
            return false;
        }
        else {
            obj[index] = val;
            tag.clearDefaultFlag(index);
            tag.clearPendingUpdate(index);
            return true;
        }
        return false;
    }
    protected static final boolean updateNull(MantisIITag tag, int index) {
        return updateNullVerify(tag, index, false);
    }
    /**
     * Same rules as updateBooleanVerify. Here a null slot that is not default-flagged counts as
     * the matching value.
     */
    protected static final boolean updateNullVerify(MantisIITag tag, int index, boolean verify) {
        if (tag.isBlockedUpdateTagAttrib(index)) {
            return false;
        }
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        // A default-flagged null slot still falls through to the store branch and reports a
        // change, so the default flag gets cleared.
        if (((o == null) && !tag.isDefaultFlagged(index))) {
            tag.clearPendingUpdate(index);
        }
        else if (verify && !tag.getPendingUpdate(index) && !tag.isDefaultFlagged(index)) {
            tag.setPendingUpdate(index);
            return false;
        }
        else {
            obj[index] = null;
            tag.clearDefaultFlag(index);
            tag.clearPendingUpdate(index);
            return true;
        }
        return false;
    }
    public boolean verboseBeaconsRequired() {
        return false;
    }
    public boolean isSubType(){
        return false;
    }
    public String[] getSubTypes() {
        return null;
    }
}
