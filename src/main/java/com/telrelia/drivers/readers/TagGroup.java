package com.telrelia.drivers.readers;

import com.telrelia.drivers.BadParameterException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection of tags sharing a common set of attribute values.
 */
public class TagGroup implements ReaderEntity {
    public static final String ATTRIB_LOC_UPD_DELAY = "locupddelay";    /* Number of seconds to wait after reporting a new location before allowing next new location update */
    public static final String ATTRIB_BLK_ATTR_UPD_LIST = "blockattrupd";    /* Block update of the named Tag Attributes for this Tag Group */
    public static final String ATTRIB_ENH_PAYLOAD_VERIFY = "enhpayloadverify";    /* Enhanced payload wired verification (YES, NO, IFSUPPORTED (default)) */
    public static final String ENH_PAYLOAD_VERIFY_YES = "YES";
    public static final String ENH_PAYLOAD_VERIFY_NO = "NO";
    public static final String ENH_PAYLOAD_VERIFY_IFSUPPORTED = "IFSUPPORTED";    /* Found on tag group attribs, not tag attribs */

    public static final String ATTRIB_PAR_GROUP = "pargrp";    /* Name of parent group, if part of sub-group configuration */
    public static final String SUBGROUP_SEP = "__";    /* Separator for sub-group ID, "[parentid]__[subgroupid]" */

    public static final String ATTRIB_GROUP_TIMEOUT = "grouptimeout";    /* Number of seconds to wait before cleaning of missing tags (use -1 for default) */
    public static final int GROUP_TIMEOUT_USEREADER = -1;    /* Get timeout from reader driver default */
    public static final int DEFAULT_GROUP_TIMEOUT = -1;

    public enum PayloadVerify {YES, NO, IFSUPPORTED};

    private String groupid; /* Tag Group unique ID */
    private String label;   /* Tag Group label - optional */
    private TagType tagtype;    /* Tag Type for Tag Group */
    private int loc_upd_delay;  /* Location update delay - lazy init (-1 if not yet read) */
    private Integer group_timeout;
    private Set<String> blk_upd_attr;  /* Blocked update tag attributes set - lazy init */
    private boolean[] blk_upd_attr_by_idx;
    private PayloadVerify verify = PayloadVerify.NO;
    private HashMap<String,Object> attribs; /* Private copy of tag group attributes */
    private Map<String,Object> attribs_ro;  /* Read only tag group attributes */
    private HashMap<String,Tag> tags;   /* Our child tags */

    private static ArrayList<TagGroupLifecycleListener> lifecycle_listeners = new ArrayList<TagGroupLifecycleListener>();   /* Global tag group internal listeners - use tag type listeners for others */
    private ArrayList<TagLifecycleListener> tag_listeners;  /* Local tag group listeners */

    private HashMap<String,TagGroup> subgroups; /* Map of sub group, if allowed */
    private TagGroup parent;    /* Parent group */

    /**
     * Instantiate tag group (not active until init() is called)
     */
    protected TagGroup(TagType tt) {
        this(tt, null); /* No parent */
    }
    /**
     * Instantiate sub tag group (not active until init() is called)
     */
    protected TagGroup(TagType tt, TagGroup par) {
        tagtype = tt;
        tags = new HashMap<String,Tag>();
        loc_upd_delay = -1;
        blk_upd_attr = null;
        // Subgroup storage exists only when the tag type lists sub-types; every later subgroup
        // access checks this map for null first.
        if (tt.getSubTypes() != null) {
            subgroups = new HashMap<String,TagGroup>();
        }
        parent = par;
        /* If subgroup, register ourselves with our parent */
        if ((parent != null) && (parent.subgroups != null)) {
            parent.subgroups.put(tt.getID(), this);
        }
    }
    /**
     * Initialize tag group, creating subgroups if needed - called after attribs are set
     */
    public void init() throws DuplicateEntityIDException, BadParameterException {
        if (tagtype == null) {
            throw new BadParameterException("Missing tagType");
        }
        if (groupid == null) {
            throw new BadParameterException("Missing tagGroupID");
        }
        ReaderEntityDirectory.testID(groupid); /* Verify GROUP ID is not duplicate */
        if (!isSubGroup()) { /* Top level - has attributes */
            if (attribs == null) {
                throw new BadParameterException("Missing tagGroupAttributes");
            }
            String[] ga = tagtype.getTagGroupAttributes();
            int i;
            for (i = 0; i < ga.length; i++) {
                if (attribs.containsKey(ga[i]) == false) {
                    throw new BadParameterException("Missing required tagGroupAttribute " + ga[i]);
                }
            }
            /* Test if groups have same values for distinct group atributes - if same types, consider same group */
            String[] dga = tagtype.getTagGroupDistinctAttributes();
            // When the tag type gives no distinct attributes, every required group attribute takes
            // part in the duplicate test.
            if ((dga == null) || (dga.length == 0)) {
                dga = ga;   /* All group attributes participate */
            }
            Collection<TagGroup> grps = ReaderEntityDirectory.getTagGroups();
            // Any registered group of our tag type whose values equal ours on all distinct
            // attributes makes this group a duplicate, even under another ID. With distinct
            // attributes "a" and "b", groups {a=1,b=2} and {a=1,b=3} may coexist, but a second
            // {a=1,b=2} is rejected.
            for (TagGroup t : grps) {
                boolean mismatch = (t.tagtype != tagtype);  /* Other tag type: not the same group */
                /* We're duplicate if all distinct attributes are all the same */
                for (i = 0; (mismatch == false) && (i < dga.length); i++) {
                    // The required-attribute loop above guarantees v is present, but a group may
                    // hold it as a null value. An empty distinct list leaves mismatch false for
                    // every registered group of our type, so the first one found raises a
                    // duplicate.
                    Object v = attribs.get(dga[i]);
                    Object v2 = t.attribs.get(dga[i]);
                    if ((v2 == null) || (v.equals(v2) == false)) {  /* Not same */
                        mismatch = true;
                    }
                }
                if (mismatch == false) {   /* No miss-matches */
                    throw new DuplicateEntityIDException(groupid);
                }
            }
        }
        /* Register tag group */
        ReaderEntityDirectory.addEntity(this);
        if (label == null) {
            label = groupid;
        }
        /* Notify all listers of tag group creation */
        for (TagGroupLifecycleListener listener : lifecycle_listeners) {
            listener.tagGroupLifecycleCreate(this);
        }
        /* If tag type has sub-types, create them */
        String[] st = tagtype.getSubTypes();
        if (st != null) {
            for (int i = 0; i < st.length; i++) {
                TagType stt = ReaderEntityDirectory.findTagType(st[i]);
                /* Make sure valid sub-type */
                if ((stt != null) && (stt.isSubType())) {
                    TagGroup stg = stt.createTagSubGroup(this);
                    stg.setID(groupid + SUBGROUP_SEP + st[i]);
                    stg.init();
                }
            }
        }
    }
    /**
     * Clean up (and dispose of) tag group
     */
    public void cleanup() {
        // A null ID marks a group that was never set up or was already cleaned, so a second
        // cleanup does not notify listeners or unregister again.
        if (groupid != null) {  /* Only if active */
            if (tags != null) {
                /* Clean up all children tags */
                HashSet<Tag> tset = new HashSet<Tag>(tags.values());
                for (Tag t : tset) {
                    t.cleanup();
                }
            }
            if (subgroups != null) {    /* If has subgroups */
                /* Clean up all subgroups */
                for (TagGroup sg : subgroups.values()) {
                    sg.cleanup();
                }
                subgroups = null;
            }
            /* Notify all listers of tag group deletion */
            for (TagGroupLifecycleListener listener : lifecycle_listeners) {
                listener.tagGroupLifecycleDelete(this);
            }
            ReaderEntityDirectory.removeEntity(this);  /* Unregister entity */
            parent = null;
            groupid = null;
        }
        if (attribs != null) {
            attribs.clear();
            attribs = null;
            attribs_ro = null;
        }
    }
    /** 
     * Set ID for tag group, if not already set
     * @param id ID value
     */
    public void setID(String id) {
        // The ID can be set only once. Later calls do nothing until cleanup clears it.
        if (groupid != null) {  /* Already set? */
            return;
        }
        groupid = id;
    }
    /**
     * Get ID for tag group, if set
     */
    public String getID() {
        return groupid;
    }
    /**
     * Get tag type for tag group
     */
    public TagType getTagType() {
        return tagtype;
    }
    /**
     * Set Tag Group attributes, once tag attributes are valid
     * @param attrs map of attribute-value pairs
     */
    public void setTagGroupAttributes(Map<String,Object> attrs) {
        // Replacing the attributes clears the cached derived values so the getters read them again
        // from the new map. Sub-groups read the block list from the parent, so their cached copies
        // are cleared too.
        attribs = new HashMap<String,Object>(attrs);   /* Make our own copy */
        attribs_ro = Collections.unmodifiableMap(attribs); /* Read-only version */
        loc_upd_delay = -1;
        group_timeout = null;
        blk_upd_attr = null;
        if (subgroups != null) {
            for (TagGroup sg : subgroups.values()) { /* Clear sub-group lazy init fields */
                sg.blk_upd_attr = null;
            }
        }
        /* See if enhanced payload verification is supported, and find mode */
        if (isEnhPayloadVerifySupported()) {
            Object v = attribs.get(ATTRIB_ENH_PAYLOAD_VERIFY);
            // A missing value defaults to IFSUPPORTED. Any unrecognized string is also treated as
            // IFSUPPORTED.
            if (v != null) {
                String vv = v.toString();
                if (vv.equals(ENH_PAYLOAD_VERIFY_NO)) { verify = PayloadVerify.NO; }
                else if (vv.equals(ENH_PAYLOAD_VERIFY_YES)) { verify = PayloadVerify.YES; }
                else { verify = PayloadVerify.IFSUPPORTED; }
            }
            else {
                verify = PayloadVerify.IFSUPPORTED;
            }
        }
        else {
            // Types without enhanced payload verification always report NO, whatever the attribute
            // holds.
            verify = PayloadVerify.NO;
        }
    }
    /**
     * Get Tag Group attribute values (read-only)
     * @return map of attribute-value pairs
     */
    public Map<String,Object> getTagGroupAttributes() {
        return attribs_ro;
    }
    /**
     * Set label for tag group
     * @param lab label
     */
    public void setLabel(String lab) {
        label = lab;
    }
    /**
     * Get label for tag group
     * @return label
     */
    public String getLabel() {
        return label;
    }
    /**
     * Get map of tag groups indexed by tag group ID, for given tag type
     * @param tt tag type of interest
     * @return map
     */
    public static Map<String,TagGroup> getTagGroupsByTagType(TagType tt) {
        Map<String,TagGroup> tgbt = new HashMap<String,TagGroup>();
        for (TagGroup tg : ReaderEntityDirectory.getTagGroups()) {
            if (tg.getTagType() == tt) {
                tgbt.put(tg.getID(), tg);
            }
        }
        return tgbt;
    }
    /**
     * Convenience helper for updating change boolean values - use getTagAttribute() to get value, updateBoolean to set new value (if different)
     */
    protected static final void updateBoolean(Object[] obj, int index, boolean val) {
        Object o = obj[index];
        /* If null, or wrong type, or changed value */
        if ((o == null) || (o instanceof Boolean == false) ||
            ((((Boolean)o).booleanValue()) != val)) {
            obj[index] = Boolean.valueOf(val);
        }
    }
    /**
     * Convenience helper for updating changed integer value - use getTagAttribute() to get value, updateInt to set new value (if differnt)
     */
    protected static final void updateInt(Object[] obj, int index, int val) {
        Object o = obj[index];
        /* If null, or wrong type, or changed value */
        if ((o == null) || (o instanceof Integer == false) ||
            (((Integer)o).intValue() != val)) {
            obj[index] = Integer.valueOf(val);
        }
    }
    /**
     * Add tag to group
     * @param tag tag object
     */
    protected void addTag(Tag tag) {
        tags.put(tag.getTagGUID(), tag);
    }
    /**
     * Remove tag from group
     */
    protected void removeTag(Tag tag) {
        tags.remove(tag.getTagGUID());
    }
    /**
     * Find tag within group, based on globally unique ID
     * @param guid tag globally unique ID
     * @return tag found in this group, or null
     */
    public Tag findTag(String guid) {
        return tags.get(guid);
    }
    /**
     * Get map of tags in group, indexed by tag GUID
     * @return copy of tags map
     */
    public Map<String,Tag> getTags() {
        return new HashMap<String,Tag>(tags);
    }
    /**
     * Get tag count for group
     * @return count of tags in group
     */
    public int getTagCount() {
        return tags.size();
    }
    /**
     * Find tag in any group (parent finder method on tag groups)
     * @param guid tag globally unique ID
     * @return tag found (null if not found)
     */
    public static Tag findTagInAnyGroup(String guid) {
        // The search stops at the first group holding the GUID. Group iteration order decides
        // which one wins if several match.
        Tag t = null;
        for (TagGroup tg : ReaderEntityDirectory.getTagGroups()) {
            t = tg.findTag(guid);
            if (t != null) break;
        }
        return t;
    }
    /**
     * Add tag lifecycle listener for tag group (local)
     */
    public void addTagLifecycleListener(TagLifecycleListener listen) {
        if (tag_listeners == null) {
            tag_listeners = new ArrayList<TagLifecycleListener>();
        }
        tag_listeners.add(listen);
    }
    /**
     * Remove tag lifecycle listener for tag group (local)
     */
    public void removeTagLifecycleListener(TagLifecycleListener listen) {
        // An empty listener list is dropped back to null, so the notify methods can skip it with a
        // null test.
        if (tag_listeners != null) {
            tag_listeners.remove(listen);
            if (tag_listeners.size() == 0) {
                tag_listeners = null;
            }
        }
    }
    /**
     * Notify to create tag (before any triggered messages or attribute changes)
     */
    protected void notifyTagLifecycleCreate(Tag tag, String cause) {
        // Group-local listeners are called before the tag type listeners in every notify method.
        if (tag_listeners != null) {
            for (TagLifecycleListener lsnr : tag_listeners) {
                lsnr.tagLifecycleCreate(tag, cause);
            }
        }
        for (TagLifecycleListener lsnr : tagtype.getTagLifecycleListeners()) {
            lsnr.tagLifecycleCreate(tag, cause);
        }
    }
    /**
     * Notify to delete tag (cleared at time of call)
     */
    protected void notifyTagLifecycleDelete(Tag tag) {
        if (tag_listeners != null) {
            for (TagLifecycleListener lsnr : tag_listeners) {
                lsnr.tagLifecycleDelete(tag);
            }
        }
        for (TagLifecycleListener lsnr : tagtype.getTagLifecycleListeners()) {
            lsnr.tagLifecycleDelete(tag);
        }
    }
    /**
     * Notify to process changed tag attribute(s)
     */
    protected void notifyTagStatusAttributeChange(Tag tag, Object[] oldval) {
        if (tag_listeners != null) {
            for (TagLifecycleListener lsnr : tag_listeners) {
                if (lsnr instanceof TagStatusListener) {
                    ((TagStatusListener)lsnr).tagStatusAttributeChange(tag, oldval);
                }
            }
        }
        for (TagLifecycleListener lsnr : tagtype.getTagLifecycleListeners()) {
            if (lsnr instanceof TagStatusListener) {
                ((TagStatusListener)lsnr).tagStatusAttributeChange(tag, oldval);
            }
        }
    }
    /**
     * Notify of tag triggered message
     */
    protected void notifyTagTriggeredMsg(Tag tag, String cmd, String[] attrids, Object[] attrvals) {
        if (tag_listeners != null) {
            for (TagLifecycleListener lsnr : tag_listeners) {
                if (lsnr instanceof TagStatusListener) {
                    ((TagStatusListener)lsnr).tagStatusTriggeredMsg(tag, cmd, attrids, attrvals);
                }
            }
        }
        for (TagLifecycleListener lsnr : tagtype.getTagLifecycleListeners()) {
            if (lsnr instanceof TagStatusListener) {
                ((TagStatusListener)lsnr).tagStatusTriggeredMsg(tag, cmd, attrids, attrvals);
            }
        }
    }
    /**
     * Notify to process added tag link
     */
    protected void notifyTagStatusLinkAdded(Tag tag, TagLink taglink) {
        if (tag_listeners != null) {
            for (TagLifecycleListener lsnr : tag_listeners) {
                if (lsnr instanceof TagStatusListener) {
                    ((TagStatusListener)lsnr).tagStatusLinkAdded(tag, taglink);
                }
            }
        }
        for (TagLifecycleListener lsnr : tagtype.getTagLifecycleListeners()) {
            if (lsnr instanceof TagStatusListener) {
                ((TagStatusListener)lsnr).tagStatusLinkAdded(tag, taglink);
            }
        }
        // Channel link listeners run after the tag listeners and receive only link add and remove
        // events.
        ReaderChannel chan = taglink.getChannel();
        for (TagLinkLifecycleListener lsnr : chan.getTagLinkListeners()) {
            lsnr.tagLinkAdded(tag, taglink);
        }
    }
    /**
     * Notify to process removed tag link
     */
    protected void notifyTagStatusLinkRemoved(Tag tag, TagLink taglink) {
        if (tag_listeners != null) {
            for (TagLifecycleListener lsnr : tag_listeners) {
                if (lsnr instanceof TagStatusListener) {
                    ((TagStatusListener)lsnr).tagStatusLinkRemoved(tag, taglink);
                }
            }
        }
        for (TagLifecycleListener lsnr : tagtype.getTagLifecycleListeners()) {
            if (lsnr instanceof TagStatusListener) {
                ((TagStatusListener)lsnr).tagStatusLinkRemoved(tag, taglink);
            }
        }
        ReaderChannel chan = taglink.getChannel();
        for (TagLinkLifecycleListener lsnr : chan.getTagLinkListeners()) {
            lsnr.tagLinkRemoved(tag, taglink);
        }
    }
    /**
     * Notify to process updated tag link attribute(s) (e.g. location)
     */
    protected void notifyTagLinkUpdated(Tag tag, TagLink taglink) {
        if (tag_listeners != null) {
            for (TagLifecycleListener lsnr : tag_listeners) {
                if (lsnr instanceof TagAndLinkStatusListener) {
                    ((TagAndLinkStatusListener)lsnr).tagLinkStatusAttributeChange(taglink);
                }
            }
        }
        for (TagLifecycleListener lsnr : tagtype.getTagLifecycleListeners()) {
            if (lsnr instanceof TagAndLinkStatusListener) {
                ((TagAndLinkStatusListener)lsnr).tagLinkStatusAttributeChange(taglink);
            }                
        }
    }
    /**
     * Get location update delay (0 if not set)
     */
    public int getLocationUpdateDelay() {
        // -1 means not yet read. Anything that is not an Integer, or no attribute map at all,
        // gives 0.
        if (loc_upd_delay < 0) {
            Object v = null;
            if (attribs != null) {
                v = attribs.get(ATTRIB_LOC_UPD_DELAY);
            }
            if ((v != null) && (v instanceof Integer)) {
                loc_upd_delay = ((Integer)v).intValue();
            }
            else {
                loc_upd_delay = 0;
            }
        }
        return loc_upd_delay;
    }
    /**
     * Get group timeout - number of seconds before handling missing tags
     */
    public long getGroupTimeout() {
        if (group_timeout == null) {
            Object v = null;
            if (attribs != null) {
                v = attribs.get(ATTRIB_GROUP_TIMEOUT);
            }
            // Negative or non-Integer values fall back to DEFAULT_GROUP_TIMEOUT, which is -1, the
            // same value as GROUP_TIMEOUT_USEREADER.
            if ((v != null) && (v instanceof Integer) && (((Integer)v).intValue() >= 0)) {
                group_timeout = (Integer) v;
            }
            else {
                group_timeout = DEFAULT_GROUP_TIMEOUT;
            }
        }
        return group_timeout.intValue();
    }
    /**
     * Get blocked update tag attributes - will not update these attributes on dataset callbacks
     * @return set of tag attribute IDs not to be updated
     */
    public Set<String> getBlockedUpdateTagAttribs() {
        if (blk_upd_attr == null) {
            Object v = null;
            // Sub-groups take the blocked list from their parent's attributes, not their own.
            if (parent != null) {   /* If sub-group */
                if (parent.attribs != null) {
                    v = parent.attribs.get(ATTRIB_BLK_ATTR_UPD_LIST);
                }
            }
            else if (attribs != null) {
                v = attribs.get(ATTRIB_BLK_ATTR_UPD_LIST);
            }
            blk_upd_attr = new HashSet<String>();
            // The index array is sized from the attribute count at this moment. Attributes
            // registered later fall outside it and read as not blocked.
            blk_upd_attr_by_idx = new boolean[tagtype.getTagAttributeCount()];
            if ((v != null) && (v instanceof List)) {
                for (Object o : ((List<?>)v)) {
                    // IDs that are unknown or out of range are ignored. They appear in neither the
                    // set nor the index array.
                    String id = (String)o;
                    int idx = tagtype.getTagAttributeIndex(id);
                    if ((idx >= 0) && (idx < blk_upd_attr_by_idx.length)) {
                        blk_upd_attr.add(id);
                        blk_upd_attr_by_idx[idx] = true;
                    }
                }
            }
        }
        return blk_upd_attr;
    }
    /**
     * Test if given attribute update is blocked
     * @param aid attribute ID
     * @return true if blocked
     */
    public boolean isBlockedUpdateTagAttrib(String aid) {
        return getBlockedUpdateTagAttribs().contains(aid);
    }
    /**
     * Test if given attribute update is blocked, by index
     * @param idx attribute index
     * @return true if blocked
     */
    public boolean isBlockedUpdateTagAttrib(int idx) {
        // blk_upd_attr_by_idx is built only by getBlockedUpdateTagAttribs, so it must run first or
        // the array may still be null.
        if (blk_upd_attr == null) { /* Make sure we've done lazy init */
            getBlockedUpdateTagAttribs();
        }
        if ((idx >= 0) && (idx < blk_upd_attr_by_idx.length)) {
            return blk_upd_attr_by_idx[idx];
        }
        return false;
    }
    /**
     * Test if group is a sub-type
     * @return true if sub-type
     */
    public boolean isSubGroup() {
        return tagtype.isSubType();
    }
    /** 
     * Get parent group, if any
     * @return parent group, or null if not sub-type
     */
    public TagGroup getParentGroup() {
        return parent;
    }
    /** 
     * Get sub-group
     * @param subtype sub-group type
     * @return sub-group of give sub-type
     */
    public TagGroup getSubGroup(String subtype) {
        if (subgroups != null) {
            return subgroups.get(subtype);
        }
        return null;
    }
    /** 
     * Test if group has subgroups
     * @return true if any subgroups
     */
    public boolean hasSubGroups() {
        return (subgroups!=null);
    }
    /** 
     * Test if group supports enhanced payload verification
     * @return true if capable of enhanced payload verification
     */
    public boolean isEnhPayloadVerifySupported() {
        return tagtype.isEnhPayloadVerifySupported();
    }
    /** 
     * Get enhanced payload verify mode (NO,YES,IFSUPPORTED)
     * @return enhanced payload verification mode
     */
    public PayloadVerify getEnhPayloadVerify() {
        return verify;
    }
}
