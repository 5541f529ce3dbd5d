package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.drivers.readers.TagLink;

/**
 * Tag group for MantisII compatible readers
 *
 */
public class MantisIITagGroup extends TagGroup {
    public static final String ATTRIB_GROUPCODE = "groupcode";
    /**
     * Group attributes every MantisII tag type requires: the group code sent to the reader
     */
    public static final String[] GROUPATTRIBLIST = { ATTRIB_GROUPCODE };

    MantisIITagGroup(MantisIITagType tt) {
        super(tt);
    }

    public MantisIITagType getMantisIITagType() {
        return (MantisIITagType)getTagType();
    }

    public String getGroupCode() {
        Object gc = getTagGroupAttributes().get(ATTRIB_GROUPCODE);
        return (gc != null) ? gc.toString() : "";
    }

    /**
     * Group code of the reader pseudo-tag group, or null if none is configured
     */
    public static String getPseudoTagGroupCode() {
        for (TagGroup tg : ReaderEntityDirectory.getTagGroups()) {
            if ((tg instanceof MantisIITagGroup) && (((MantisIITagGroup)tg).getMantisIITagType() instanceof MantisIIReaderPseudoTagType)) {
                return ((MantisIITagGroup)tg).getGroupCode();
            }
        }
        return null;
    }

    /**
     * Find the reader pseudo-tag group with the given group code
     */
    public static MantisIITagGroup findPseudoTagGroup(String gcode) {
        for (TagGroup tg : ReaderEntityDirectory.getTagGroups()) {
            if ((tg instanceof MantisIITagGroup) && (((MantisIITagGroup)tg).getMantisIITagType() instanceof MantisIIReaderPseudoTagType)
                && ((MantisIITagGroup)tg).getGroupCode().equals(gcode)) {
                return (MantisIITagGroup)tg;
            }
        }
        return null;
    }

    void addMantisIITag(MantisIITag tag) {
        this.addTag(tag);
    }

    void removeMantisIITag(MantisIITag tag) {
        this.removeTag(tag);
    }

    void reportTagLifecycleCreate(MantisIITag tag, String cause) {
        this.notifyTagLifecycleCreate(tag, cause);
    }

    void reportTagLifecycleDelete(MantisIITag tag) {
        this.notifyTagLifecycleDelete(tag);
    }

    void reportTagStatusAttributeChange(MantisIITag tag, Object[] oldval) {
        this.notifyTagStatusAttributeChange(tag, oldval);
    }

    void reportTagStatusLinkAdded(MantisIITag tag, TagLink link) {
        this.notifyTagStatusLinkAdded(tag, link);
    }

    void reportTagStatusLinkRemoved(MantisIITag tag, TagLink link) {
        this.notifyTagStatusLinkRemoved(tag, link);
    }

    void reportTagLinkUpdated(MantisIITag tag, TagLink link) {
        this.notifyTagLinkUpdated(tag, link);
    }

    /**
     * Report Optima command message, with the wake ID as its attribute
     */
    void reportTagOptimaMsg(MantisIITag tag, String cmd, int wid) {
        this.notifyTagTriggeredMsg(tag, cmd, new String[] { "wid" }, new Object[] { Integer.valueOf(wid) });
    }
}
