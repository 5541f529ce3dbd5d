package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.drivers.readers.TagLink;
import com.telrelia.drivers.readers.TagType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation package tag subtag for MantisII compatible readers
 * @see TagSubGroup
 * @see TagSubType
 * @category Tag Artifact
 */
public class SubTag implements Tag {
    /**
     * Group we belong to
     */
    private TagSubGroup our_group;
    /**
     * Tag attribute array
     */
    private Object[] attribs;
    /**
     * Tag attribute update array
     */
    private boolean[] updattribs;
    /**
     * Parent tag
     */
    private Tag par_tag;
    /**
     * Tag subid
     */
    private String tag_subid;
    /**
     * Tag global ID
     */
    private String tag_guid;
    /**
     * Lock count
     */
    private int lock_cnt;

    /**
     * Private constructor
     * @param grp tag subgroup we belong to
     * @param parent_tag parent tag
     * @param subid subid
     */
    private SubTag(TagSubGroup grp, Tag parent_tag, String subid) {
        // The GUID is the parent GUID plus "_" plus subid, the same form buildTagGUID produces.
        // Lookups in findOrCreateTag depend on that match.
        our_group = grp;
        par_tag = parent_tag;
        tag_subid = subid;
        tag_guid = parent_tag.getTagGUID() + "_" + tag_subid;
        // Starts from the type's default values. The subindex and parent tag slots are then marked
        // as set, so they are not reported as defaulted.
        attribs = grp.getTagType().getTagAttributeDefaultValues();
        updattribs = new boolean[attribs.length];
        int idx = grp.getTagType().getTagAttributeIndex(TagSubType.SUBINDEX_ATTRIB);
        if (idx >= 0) {
            attribs[idx] = subid;
            updattribs[idx] = true;
        }
        idx = grp.getTagType().getTagAttributeIndex(TagSubType.PARENTTAG_ATTRIB);
        if (idx >= 0) {
            attribs[idx] = parent_tag.getTagGUID();
            updattribs[idx] = true;
        }

    }

    /**
     * Initialize tag - called after finished creation
     */
    public void init() {
        // Registers this subtag in the static map keyed by parent GUID before it joins the group.
        // A null parent GUID skips the map only.
        String pid = par_tag.getTagGUID();
        if (pid != null) {
            synchronized (subtags) {
                Set<Tag> ts = subtags.get(pid);
                if (ts == null) {
                    ts = new HashSet<Tag>();
                    subtags.put(pid, ts);
                }
                ts.add(this);
            }
        }
        our_group.addSubTag(this);
    }

    /**
     * Clean tag - called after tag deletion
     */
    public void cleanup() {
        // The delete is reported while the tag is still in the group and its attributes are still
        // there. Clearing attribs afterwards makes isValid return false.
        if (our_group != null) {
            our_group.reportTagLifecycleDelete(this);
            our_group.removeSubTag(this);
            our_group = null;
        }
        attribs = null;
        updattribs = null;
        if (par_tag != null) {
            String pid = par_tag.getTagGUID();
            if (pid != null) {
                synchronized (subtags) {
                    Set<Tag> ts = subtags.get(pid);
                    if (ts != null) {
                        ts.remove(this);
                        if (ts.isEmpty()) {
                            // Empty sets are removed so the map does not keep keys for parents
                            // that have no subtags.
                            subtags.remove(pid);
                        }
                    }
                }
            }
            par_tag = null;
        }
    }

    public boolean isValid() {
        return attribs != null;
    }

    /**
     * Static table of subtags (key = guid of tag)
     */
    private static HashMap<String, Set<Tag>> subtags = new HashMap<String, Set<Tag>>();
    /**
     * Padding characters for sub ID
     */
    private static final char[] pad = { '0', '0', '0', '0', '0', '0', '0', '0' };

    /**
     * Generate sub tag GUID string
     * @param par_tag parent tag reference
     * @param subid subid string
     * @return subtag GUID string
     */
    public static String buildTagGUID(Tag par_tag, String subid) {
        return par_tag.getTagGUID() + "_" + subid;
    }

    /**
     * Find or create subtag
     * @param grp subtag subgroup
     * @param par_tag parent tag
     * @param subid subid of subtag to find or create
     * @param no_create - true if not create, only existing
     * @return found or created tag
     */
    static SubTag findOrCreateTag(TagSubGroup grp, Tag par_tag, String subid, boolean no_create) {
        return findOrCreateTag(grp, par_tag, subid, no_create, null, null);
    }

    /**
     * Find or create subtag and update attribs
     * @param grp
     * @param par_tag
     * @param subid
     * @param no_create
     * @param idx
     * @param val
     * @return tag found or created
     */
    static SubTag findOrCreateTag(TagSubGroup grp, Tag par_tag, String subid, boolean no_create, int[] idx,
            Object[] val) {
        // The tag is created only when it is missing and no_create is false. With no_create set
        // and no existing tag, null is returned.
        String guid = buildTagGUID(par_tag, subid);
        SubTag tag = (SubTag) grp.findTag(guid);
        if ((tag == null) && (!no_create)) {
            tag = new SubTag(grp, par_tag, subid);
            tag.init();
            // A new tag gets its initial values applied directly, without an attribute-change
            // notice; the create event that follows carries them.
            if (idx != null) {
                for (int i = 0; i < idx.length; i++) {
                    boolean diff;
                    int ix = idx[i];
                    if (tag.attribs[ix] == null)
                        diff = (val[i] != null);
                    else
                        diff = !tag.attribs[ix].equals(val[i]);
                    if (diff || (!tag.updattribs[ix])) {
                        tag.attribs[ix] = val[i];
                        tag.updattribs[ix] = true;
                    }
                }
            }
            grp.reportTagLifecycleCreate(tag, null);
        }
        else if ((tag != null) && (idx != null)) {
            tag.updateTagAttributes(idx, val, idx.length);
        }
        return tag;
    }

    /**
     * Validate and extend attribute array, if needed
     */
    private void validateAttribs() {
        // The tag type can gain attributes after this tag was created. Growing the arrays keeps
        // old values and gives new slots their defaults, flagged as defaulted.
        int cnt = this.getTagType().getTagAttributeCount();
        if (this.attribs.length >= cnt) {
            return;
        }
        /* Make bigger array, and copy old defaulted one in */
        Object[] newattr = this.getTagType().getTagAttributeDefaultValues();
        System.arraycopy(this.attribs, 0, newattr, 0, this.attribs.length);
        this.attribs = newattr;
        boolean[] newupd = new boolean[newattr.length];
        System.arraycopy(this.updattribs, 0, newupd, 0, this.updattribs.length);
        this.updattribs = newupd;
    }

    /**
     * Read contents of tag attributes to provided array
     * @param val reference to array to receive values
     * @param start starting index of tag attributes to be read (0 for first)
     * @param count number of attributes to be read
     * @return number of attributes read
     */
    public int readTagAttributes(Object[] val, int start, int count) {
        int i = start;
        boolean did_validate = false;
        for (int j = 0; j < count; j++) {
            if (i < this.attribs.length) {
                val[j] = this.attribs[i];
            }
            else if (!did_validate) {
                this.validateAttribs();
                did_validate = true;
                if (i < this.attribs.length)
                    val[j] = this.attribs[i];
                else
                    val[j] = null;
            }
            else {
                val[j] = null;
            }
            i++;
        }
        return count;
    }

    /**
     * Read value of tag attribute
     * @param index index of tag attribute to be read (0 for first)
     * @return value of attribute
     */
    public Object readTagAttribute(int index) {
        if (index < this.attribs.length)
            return this.attribs[index];
        else {
            this.validateAttribs();
            if (index < this.attribs.length) {
                return this.attribs[index];
            }
            else
                return null;
        }
    }

    /**
     * Return map of tag attributes (keys are attribute IDs)
     */
    public Map<String, Object> getTagAttributes() {
        // Grows the arrays first so the ID array and attribs line up index by index.
        this.validateAttribs();
        HashMap<String, Object> map = new HashMap<String, Object>();
        String[] ids = this.getTagType().getTagAttributes();
        for (int i = 0; i < this.attribs.length; i++) {
            map.put(ids[i], this.attribs[i]);
        }
        return map;
    }

    /**
     * Update set of tag attributes - must be arrays and only values to be updated
     * @param idx attribute indexes
     * @param val values
     * @param count number of entries
     */
    public void updateTagAttributes(int[] idx, Object[] val, int count) {
        // Does nothing after cleanup, when attribs is null. Only the first count entries of idx
        // and val are used.
        if ((this.attribs == null) || (idx == null) || (val == null)) {
            return;
        }
        this.validateAttribs();
        Object[] oldval = null;
        for (int i = 0; i < count; i++) {
            boolean diff;
            int ix = idx[i];
            if (this.attribs[ix] == null)
                diff = (val[i] != null);
            else
                diff = !this.attribs[ix].equals(val[i]);
            // A write also happens when the value is unchanged but still flagged as defaulted, so
            // a first explicit value clears the default flag.
            if (diff || (!this.updattribs[ix])) {
                // Snapshot is taken once, before the first write, so listeners receive the
                // complete prior state.
                if (oldval == null)
                    oldval = this.attribs.clone();
                this.attribs[ix] = val[i];
                this.updattribs[ix] = true;
            }
        }
        if (oldval != null) {
            this.our_group.reportTagStatusAttributeChange(this, oldval);
        }
    }

    /**
     * Return tag global ID
     */
    public String getTagGUID() {
        return this.tag_guid;
    }

    /**
     * Get tag RFC240 ID
     * @return tag ID and subID
     */
    public String getTagID() {
        return this.par_tag.getTagID() + "_" + this.tag_subid;
    }

    /**
     * Return our tag group
     */
    public TagGroup getTagGroup() {
        return this.our_group;
    }

    /**
     * Find tag link in tag for given channel
     * @param channel reader channel
     */
    public TagLink findTagLink(ReaderChannel channel) {
        return null;
    }

    /**
     * Insert or update tag link to tag for given channel
     * @param channel reader channel
     * @param taglink link
     */
    public void insertTagLink(ReaderChannel channel, TagLink taglink) {
    }

    /**
     * Return list of links to tag (keys are reader IDs, values are list of tag links, one per reader channel)
     */
    public Map<String, TagLink> getTagLinks() {
        return Collections.emptyMap();
    }

    /**
     * Get count of links to tag
     */
    public int getTagLinkCount() {
        return 0;
    }

    /**
     * Return tag type for tag
     */
    public TagType getTagType() {
        if (our_group != null)
            return our_group.getTagType();
        else
            return null;
    }

    /**
     * Lock or unlock tag
     */
    public int lockUnlockTag(boolean lock) {
        // Unlocking down to zero or below runs cleanup. A later unlock calls cleanup again, but it
        // is guarded by its null checks.
        if (lock)
            lock_cnt++;
        else {
            lock_cnt--;
            if (lock_cnt <= 0) {
                cleanup();
            }
        }
        return lock_cnt;
    }

    /**
     * Test for equality
     */
    @Override
    public boolean equals(Object o) {
        if ((o == null) || (!(o instanceof Tag))) {
            return false;
        }
        // Compares only by GUID, so any Tag with the same GUID is equal. hashCode is not
        // overridden here.
        return tag_guid.equals(((Tag) o).getTagGUID());
    }

    /**
     * Returns null, not an empty set, when no attribute is still defaulted.
     */
    public Set<String> getDefaultedTagAttributes() {
        Set<String> rslt = null;
        String[] ids = null;
        for (int i = 0; i < this.updattribs.length; i++) {
            if (!this.updattribs[i]) {
                if (ids == null)
                    ids = this.getTagType().getTagAttributes();
                if (rslt == null) {
                    rslt = new TreeSet<String>();
                }
                rslt.add(ids[i]);
            }
        }
        return rslt;
    }

    Object[] getRawAttribs() {
        return this.attribs;
    }

    public boolean isDefaultFlagged(int idx) {
        return !this.updattribs[idx];
    }

    void clearDefaultFlag(int idx) {
        this.updattribs[idx] = true;
    }

    public Set<Tag> getSubTags() {
        return null;
    }

    /**
     * Find set of subtags to by parent tag
     * @param tagguid tag GUID
     * @return set of subtags of tag - no guarantee of binding lifetime, nor that a subtag will be found yet
     */
    public static Set<Tag> getSubTagsByTag(String tagguid) {
        // Returns a copy so callers can iterate without holding the lock. Returns null when the
        // parent has no subtags.
        synchronized (subtags) {
            Set<Tag> ts = subtags.get(tagguid);
            if (ts != null) {
                return new HashSet<Tag>(ts);
            }
            return null;
        }
    }

    /**
     * Get parent tag for subtag
     */
    public Tag getParentTag() {
        return this.par_tag;
    }
}
