package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.AbstractTagType;
import com.telrelia.drivers.readers.TagGroup;

/**
 * Base class for subtag tag subtypes for Mantis II compatible readers<br/>
 * @see SubTag
 * @see TagSubType
 * @category Tag Artifact
 */
public class TagSubType extends AbstractTagType {
    /**
     * Tag sub ID
     * Copied from RFC240/MantisII<br/>
     * Data type: String<br/>
     * Default: null
     */
    public static final String SUBINDEX_ATTRIB = "subindex";
    public static final String SUBINDEX_ATTRIB_LABEL = "Index";
    /**
     * Parent tag ID
     * Copied from RFC240/MantisII<br/>
     * Data type: String<br/>
     * Default: null
     */
    public static final String PARENTTAG_ATTRIB = "parenttag";
    public static final String PARENTTAG_ATTRIB_LABEL = "Parent Tag";

    /**
     * Subtypes have no group-level attributes.
     */
    protected TagSubType() {
        this.setTagGroupAttributes(new String[0]);
    }

    @Override
    public TagGroup createTagGroup() {
        // Subtypes cannot form top-level groups; they only exist under a parent group through
        // createTagSubGroup.
        return null;
    }

    @Override
    public TagGroup createTagSubGroup(TagGroup parentgrp) {
        return new TagSubGroup(this, parentgrp);
    }

    public int getVersion() {
        return 1;
    }

    public boolean isSubType() {
        return true;
    }

    /**
     * Return list of subtypes for this tag type, if any
     */
    public String[] getSubTypes() {
        return null;
    }

    /**
     * Update boolean attribute only if changed
     * @param tag tag to update
     * @param index attribute index
     * @param val new value
     * @return true if updated, false if not
     */
    protected static final boolean updateBoolean(SubTag tag, int index, boolean val) {
        // These helpers write the raw array directly and raise no change notice; the caller uses
        // the true result to decide whether to report.
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        // A wrong type or the default flag forces a write, even when the value already matches.
        if ((o == null) || (!(o instanceof Boolean)) || (((Boolean) o).booleanValue() != val)
                || tag.isDefaultFlagged(index)) {
            if (val) {
                obj[index] = Boolean.TRUE;
            }
            else {
                obj[index] = Boolean.FALSE;
            }
            tag.clearDefaultFlag(index);
            return true;
        }
        return false;
    }

    /**
     * Update integer attribute only if changed
     * @param tag tag to update
     * @param index attribute index
     * @param val new value
     * @return true if updated, false if not
     */
    protected static final boolean updateInt(SubTag tag, int index, int val) {
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        if ((o == null) || (!(o instanceof Integer)) || (((Integer) o).intValue() != val)
                || tag.isDefaultFlagged(index)) {
            obj[index] = Integer.valueOf(val);
            tag.clearDefaultFlag(index);
            return true;
        }
        return false;
    }

    /**
     * Update double attribute only if changed
     * @param tag tag to update
     * @param index attribute index
     * @param val new value
     * @return true if updated, false if not
     */
    protected static final boolean updateDouble(SubTag tag, int index, double val) {
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        // Uses exact != comparison, so 1.0 and 1.0000001 count as a change.
        if ((o == null) || (!(o instanceof Double)) || (((Double) o).doubleValue() != val)
                || tag.isDefaultFlagged(index)) {
            obj[index] = Double.valueOf(val);
            tag.clearDefaultFlag(index);
            return true;
        }
        return false;
    }

    /**
     * Update string attribute only if changed
     * @param tag tag to update
     * @param index attribute index
     * @param val new value
     * @return true if updated, false if not
     */
    protected static final boolean updateString(SubTag tag, int index, String val) {
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        if ((o == null) || (!(o instanceof String)) || (!((String) o).equals(val)) || tag.isDefaultFlagged(index)) {
            obj[index] = val;
            tag.clearDefaultFlag(index);
            return true;
        }
        return false;
    }

    /**
     * Set attribute to null only if changed
     * @param tag tag to update
     * @param index attribute index
     * @return true if updated, false if not
     */
    protected static final boolean updateNull(SubTag tag, int index) {
        Object[] obj = tag.getRawAttribs();
        Object o = obj[index];
        // Skipped only when the value is already null and has been set explicitly. A defaulted
        // null is still written so that its flag gets cleared.
        if ((o == null) && (!tag.isDefaultFlagged(index))) {
            return false;
        }
        else {
            obj[index] = null;
            tag.clearDefaultFlag(index);
            return true;
        }
    }

    public void setTagOffline(MantisIITag tag) {
    }
}
