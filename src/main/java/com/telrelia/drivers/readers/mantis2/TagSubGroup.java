/*
 * Lets the SubTag code in this package reach the inherited TagGroup operations: its create, update
 * and cleanup paths call these package-private wrappers, which forward unchanged to the notify,
 * add and remove methods.
 */
package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.drivers.readers.TagType;

import java.util.HashMap;

/**
 * Tag subgroup for MantisII compatible readers
 *
 */
public class TagSubGroup extends TagGroup {
    TagSubGroup(TagType tt, TagGroup par) {
        super(tt, par);
        setTagGroupAttributes(new HashMap<String, Object>());
        // Each new subgroup logs its tag type ID and parent group ID to standard output.
        System.out.println("Construct TagSubGroup: tt=" + tt.getID() + ", par=" + par.getID());
    }

    void reportTagLifecycleCreate(Tag tag, String cause) {
        this.notifyTagLifecycleCreate(tag, cause);
    }

    void reportTagLifecycleDelete(Tag tag) {
        this.notifyTagLifecycleDelete(tag);
    }

    void reportTagStatusAttributeChange(Tag tag, Object[] oldval) {
        this.notifyTagStatusAttributeChange(tag, oldval);
    }

    void addSubTag(SubTag tag) {
        this.addTag(tag);
    }

    void removeSubTag(SubTag tag) {
        this.removeTag(tag);
    }
}
