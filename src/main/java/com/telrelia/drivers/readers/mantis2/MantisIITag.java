package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.drivers.readers.TagLink;
import com.telrelia.drivers.readers.TagType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A tag seen by Mantis II readers, keyed by a GUID built from its group code and tag ID. It is
 * removed once it has no links and no locks remain.
 */
public class MantisIITag implements Tag {
    /**
     * Set to null by cleanup(). Methods that dereference it must not run on a tag that has been
     * cleaned up.
     */
    private MantisIITagGroup our_group;	// Which group own us
    private Object[] attribs;	// Current tag attributes
    /**
     * This array parallels attribs. A false entry means the attribute still holds its default
     * value. Entries for blocked attributes start as true so they are never reported as defaulted.
     */
    private boolean[] updattribs;	// Which attribs have been explicitly reported
    /**
     * This array parallels attribs. It is set by setPendingUpdate() and cleared whenever
     * updateTagAttributes() writes that index.
     */
    private boolean[] pendingupd;
    private String tag_guid;		// GUID for tag
    /**
     * Index 0 holds the newest payload. The array stays null when the tag type requires no payload
     * history, and parsePayload is then given null arrays.
     */
    private int[] prev_payloads;	// Up to N previous (different) payloads (MSB=N-1, LSB=0)
    private long[] prev_payload_times;	// Time of previous different payloads (1-to-1 with prev_payloads
    private int lock_cnt;		// Lock count
    private boolean valid_payloads;	// If we have valid payloads yet
    private static final int OFFSET_TAGID = 6;
    private Map<String,TagLink> links;	// Current links, indexed by channel ID
    private MantisIITagState tagstate;	// Our current state, if needed
    
    private MantisIITag(MantisIITagGroup grp, String guid) {
        our_group = grp;
        tag_guid = guid;
        /* All unspecified tag attributes start with a default (MISSING) value */
        attribs = grp.getTagType().getTagAttributeDefaultValues();
        updattribs = new boolean[attribs.length];
        /* Add attributes that are blocked/disabled */
        for (int i = 0; i < updattribs.length; i++) {
        	updattribs[i] = isBlockedUpdateTagAttrib(i);
        }
        pendingupd = new boolean[attribs.length];
        links = new HashMap<String,TagLink>();
        
        int pcnt = grp.getMantisIITagType().getRequiredPayloadCount();
        if (pcnt > 0) {
            prev_payloads = new int[pcnt];
            prev_payload_times = new long[pcnt];
        }
    }
    /**
     * This is kept apart from the constructor so the tag is fully built before the group can see
     * it.
     */
    public void init() {
    	our_group.addMantisIITag(this);
    }
    
    @SuppressWarnings("deprecation")
	public void cleanup() {
        if (tagstate != null) {
        	tagstate.cleanupTag(this);	/* Give tag type a chance to cleanup external links */
        	tagstate = null;
        }
        // Each link's cleanup removes it from its channel. The map is cleared afterwards rather
        // than modified during the loop.
        if (links.isEmpty() == false) {
            for (TagLink link : links.values()) {
                link.cleanup();
            }
            links.clear();
        }
        if (our_group != null) {
        	our_group.reportTagLifecycleDelete(this);
        	our_group.removeMantisIITag(this);
        	our_group = null;
        }
        /* Finish cleanup of GPS, if needed */
        MantisIIGPS.cleanupTag(tag_guid);
        attribs = null;
        updattribs = null;
        pendingupd = null;
    }
    
    public boolean isValid() {
    	return (attribs != null);
    }

    // Pad characters for padding tag-id, if short
    private static final char[] pad = { '0', '0', '0', '0', '0', '0', '0', '0'};
    /**
     * Build tag GUID, given group and tag-id
     * @param grp - group
     * @param tagid - tag ID, or negative if not assigned
     * @param rdrid - reader ID, used if tag ID is not assigned
     */
    public static String buildTagGUID(MantisIITagGroup grp, int tagid, String rdrid) {
    	// A group code longer than 6 characters is cut to 6. getTagID() relies on the ID starting
    	// at offset 6, so a shorter code would leave group characters in the ID.
    	StringBuilder sb = new StringBuilder(grp.getGroupCode());
    	if (sb.length() > OFFSET_TAGID) sb.setLength(OFFSET_TAGID);
    	if (tagid >= 0) {
    		String tid = Integer.toString(tagid);
    		int tidlen = tid.length();
    		// The tag ID is zero-padded to 8 digits. For example, group "ABCDEF" with tag ID 123
    		// gives "ABCDEF00000123". IDs with more than 8 digits are appended unpadded.
    		if (tidlen < 8) {
    			sb.append(pad, 0, 8 - tidlen);
    		}
    		sb.append(tid);
    	}
    	else {	// No tag ID - use reader id instead, with prefixed underscore
    		// For example, group "ABCDEF" with reader "r1" gives "ABCDEF_r1", so getTagID()
    		// returns "_r1".
    		sb.append("_").append(rdrid);
    	}
    	return sb.toString();
    }
    /**
     * Find or create tag, given group and tag-id
     * @param grp - group
     * @param tagid - tag ID, or negative if not assigned
     * @param no_create = true if null should be returned if not found and not added
     * @param readerid - reader ID, used if tag ID is not assigned
     */
    static MantisIITag findOrCreateTag(MantisIITagGroup grp, int tagid, boolean no_create, String readerid) {
    	// The same group, ID and reader always yield the same GUID, so the lookup finds any tag
    	// created earlier.
    	String guid = buildTagGUID(grp, tagid, readerid);
		MantisIITag tag = (MantisIITag) grp.findTag(guid);	/* See if we got a match */
		if ((tag == null) && (no_create == false)) {
			tag = new MantisIITag(grp, guid);
			tag.init();
		}
    	return tag;
    }
    /**
     * Expand attribs for tags if needed (tag type attributes were changed after loaded for tag)
     */
    private void validateAttribs() {
    	int cnt = getTagType().getTagAttributeCount();
    	// Existing arrays are only ever grown, never shrunk.
    	if (attribs.length >= cnt) return;	/* Same size - fine */
    	Object[] newattr = getTagType().getTagAttributeDefaultValues(); /* Get defaults */
    	// Existing values and flags keep their positions. New slots get defaults, with update and
    	// pending flags set to false.
    	System.arraycopy(attribs, 0, newattr, 0, attribs.length);	/* Copy over existing values */
    	attribs = newattr;
    	boolean[] newupd = new boolean[newattr.length];
    	System.arraycopy(updattribs, 0, newupd, 0, updattribs.length);
    	updattribs = newupd;
    	newupd = new boolean[newattr.length];
    	System.arraycopy(pendingupd,  0, newupd, 0, pendingupd.length);
    	pendingupd = newupd;
    }
    /**
     * Read current tag attributes for a given range.  The overhead for this call can be significant
     * due to copying and synchronization, so it should be used only for infrequent, low overhead
     * access.
     * @param val - array receiving values (index N -> val[N-start])
     * @param start - starting index (0 to (count-1) for first attribute
     * @param count - number of attributes to read
     * @return count (out of range attributes are returned as null)
     */
    public int readTagAttributes(Object[] val, int start, int count) {
        int i = start;
        boolean did_validate = false;	/* Use to limit validation to once per call */
        for (int j = 0; j < count; j++) {
            if (i < attribs.length) {
                val[j] = attribs[i];
            }
            else {
            	// Attributes may be added to the tag type after this tag was created, so the
            	// arrays are grown at most once per call before returning null.
            	if (did_validate == false) {
            		validateAttribs();
            		did_validate = true;
            	}

            	if (i < attribs.length) {
                    val[j] = attribs[i];
            	}
            	else {
            		val[j] = null;
            	}
            }
            i++;
        }
        return count;
    }
    /**
     * Read  tag attribute by offset, returning null for invalid index
     * @param index - for tag attribute (index N is Nth value from getTagAttributes())
     * @return value, or null if error (no such attribute, attribute not valid)
     */
    public Object readTagAttribute(int index) {
    	if (index < attribs.length)
    		return attribs[index];
    	validateAttribs();
    	if (index < attribs.length)
    		return attribs[index];
    	return null;

    }
    /**
     * Get map containing all our fields.
     * @return Map containing field id - value mappings
     */
    public Map<String,Object> getTagAttributes() {
        validateAttribs();
        HashMap<String,Object> map = new HashMap<String,Object>();
        String[] ids = getTagType().getTagAttributes();
        for (int i=0; i < attribs.length; i++) {
            map.put(ids[i], attribs[i]);
        }
        return map;
    }
    /**
     * Update tag attributes for a given range. 
     * The overhead for this call can be significant,  due to copying and synchronization, so
     * it should be used only for infrequent, low overhead updates, or updates which do
     * not need prompt dissemination to managers.
     * @param idx - array of indices to update
     * @param val - array of values 
     * @param count - number of entries in idx and val arrays to use
     */
    public void updateTagAttributes(int[] idx, Object[] val, int count) {
        // A null attribs means the tag was cleaned up, so the update is ignored.
        if ((attribs == null) || (idx == null) || (val == null)) return;
        validateAttribs();
        Object[] oldval = null;
        for (int i = 0; i < count; i++) {
            int ix = idx[i];
            // Blocked indices are never written, so they keep their defaults.
            if (isBlockedUpdateTagAttrib(ix))	/* Blocked by config? */
            	continue;	/* Skip it */
            boolean diff;		            
            if (attribs[ix] == null)	/* No current value? */
            	diff = (val[i] != null);	/* Diff if new value not missing */
            else
            	diff = !(attribs[ix].equals(val[i]));
            // The first explicit report of an attribute is sent even when its value equals the
            // default, so the defaulted flag gets cleared.
            if (diff || (updattribs[ix] == false)) {
                if (oldval == null)
                    oldval = attribs.clone();
                attribs[ix] = val[i];
                updattribs[ix] = true;
                pendingupd[ix] = false;
            }
        }
        /* If any update, signal it */
        if (oldval != null) {
            our_group.reportTagStatusAttributeChange(this, oldval);
        }
    }
    /**
     * Get unique identifier for tag
     */
    public String getTagGUID() {
        return tag_guid;
    }
    /**
     * Get ID of tag within tag group (tag spec ID)
     */
    public String getTagID() {
    	// The first 6 characters are the group code prefix. This assumes buildTagGUID kept exactly
    	// 6.
    	return tag_guid.substring(OFFSET_TAGID);
    }
    /**
     * Get group which we are a member of
     * @return group
     */
    public TagGroup getTagGroup() {
        return our_group;
    }
    /**
     * Find tag link, if any, for a given reader channel
     * @param channel - reader channel being queried
     * @return tag link (if we are seen by the given channel), or null (if not)
     */
    public TagLink findTagLink(ReaderChannel channel) {
        return links.get(channel.getID());
    }
    /**
     * Insert or remove tag link for a given reader channel 
     */
    @SuppressWarnings("deprecation")
	public void insertTagLink(ReaderChannel channel, TagLink taglink) {
    	// A tag that has been cleaned up ignores link changes.
    	if (our_group == null) return;
        if (taglink == null) {
            taglink = links.remove(channel.getID());
            if (taglink != null) {
            	our_group.reportTagStatusLinkRemoved(this,  taglink);
            	taglink.cleanup();
            	// When the last link goes, an unlocked tag is destroyed. A locked tag is kept and
            	// marked offline instead.
            	if (links.isEmpty()) { // If nothing more
        			if (lock_cnt <= 0) {
        				cleanup();
        			}
        			else {
                        our_group.getMantisIITagType().setTagOffline(this);
        			}
            	}
            }
        }
        else {
            links.put(channel.getID(), taglink);
           our_group.reportTagStatusLinkAdded(this,  taglink);
        }
    }
    /**
     * Get all tag links
     * @return map, keyed by reader channel ID
     */
    public Map<String,TagLink> getTagLinks() {
        return Collections.unmodifiableMap(links);
    }
    /**
     * Update attribute values for tag, using new payload packet.
     * @param payload - raw payload from tag
     * @param payload_ts - timestamp for packet
     * @return true if we triggered an update
     */
    public boolean updateUsingPayload(int payload, long payload_ts, MantisIIReader rdr) {
        // parsePayload sees the history before the new payload is added, so index 0 is still the
        // previous distinct payload.
        boolean change = our_group.getMantisIITagType().parsePayload(payload, payload_ts, prev_payloads,
                prev_payload_times, this, rdr);
        if (prev_payloads != null) {	/* If we have history */
            // Only payloads that differ from the last one are recorded. Repeats keep the original
            // timestamp of that value.
            if (payload != prev_payloads[0]) {	/* And not same as last */
                int i;
                /* Record new unique payload */
                for (i = prev_payloads.length-2; i >= 0; i--) {
                    prev_payloads[i+1] = prev_payloads[i];
                    prev_payload_times[i+1] = prev_payload_times[i];
                }
                prev_payloads[0] = payload;
                prev_payload_times[0] = payload_ts;
            }        
        }
        valid_payloads = true;
        return change;
    }
    /**
     * Update attribute values for tag, using new payload packet.
     * @param payload - raw payload from tag
     * @param payload_ts - timestamp for packet
     */
    public boolean updateUsingPayload(int payload, long payload_ts) {
        return updateUsingPayload(payload, payload_ts, null);
    }
    /**
     * Get count of number of links to tag
     * @return number of links
     */
    public int getTagLinkCount() {
        return links.size();
    }
    /**
     * Get Tag Type for the tag
     */
    public TagType getTagType() {
    	if (our_group != null)
    		return our_group.getTagType();
    	else
    		return null;
    }
    /**
     * Lock/unlock the tag.  Locking the tag prevents it from aging out.
     * @param lock - if true, lock it
     * @return lock count
     */
    public int lockUnlockTag(boolean lock) {
    	if (lock) lock_cnt++;	// Increment
    	else {
    		lock_cnt--;	/* Decrement */
    		// The count is not clamped, so extra unlocks can drive it negative. Any count of 0 or
    		// less lets the tag be destroyed once it has no links.
    		if (lock_cnt <= 0) {	/* If we are removing last lock and there are no links */
    			if (links.isEmpty()) {
    				cleanup();	// Tag's been lost
    			}
    		}
    	}
    	return lock_cnt;
    }
    /**
     * Equality is decided by GUID alone. hashCode is not overridden to match.
     */
    public boolean equals(Object o) {
    	if((o == null) || (!(o instanceof Tag))) return false;
    	return tag_guid.equals(((Tag)o).getTagGUID());
    }

    /* Get IDs of attributes still at default values, or null if none */
    public Set<String> getDefaultedTagAttributes() {
    	Set<String> rslt = null;
    	String[] ids = null;
    	for (int i = 0; i < updattribs.length; i++) {
    		if (updattribs[i] == false) {	// Not updated explicitly
    			if (isBlockedUpdateTagAttrib(i)) {	/* Blocked by config? */
    				// Attributes blocked after creation are marked updated here, so they stop
    				// showing as defaulted.
    				updattribs[i] = true;	/* Set as implicitly updated */
    			}
    			else {
    				if (ids == null) {
    					ids = getTagType().getTagAttributes();
    				}
    				if (rslt == null) {
    					rslt = new TreeSet<String>();
    				}
    				rslt.add(ids[i]);
    			}
    		}
    	}
    	return rslt;
    }
    /* Return pointer to attribs (READ ONLY) */
    Object[] getRawAttribs() { return attribs;  }
    
    /* Test if attribute is still defaulted (not explicitly updated) */
    public boolean isDefaultFlagged(int idx) {
    	return (updattribs[idx] == false);
    }
    
    /* Set update flag for attribute */
    void clearDefaultFlag(int idx) {
    	updattribs[idx] = true;
    }
    
    /* Get longest age-out time of any reader used by tag */
    int getLongestAgeOut() {
    	// This returns 0 when the tag has no links.
    	int t = 0;
    	for (Map.Entry<String,TagLink> me : links.entrySet()) {
    		MantisIIReader rdr = (MantisIIReader) me.getValue().getChannel().getReader();
    		int to = rdr.getTagTimeout();
    		if (to > t) t = to;
    	}
    	return t;
    }
    /* Has had valid payload update yet */
    boolean hadValidPayloads() { return valid_payloads; }
    
    /* Set current tag state */
    void setTagState(MantisIITagState ts) {
    	// The outgoing state is cleaned up only when it is actually being replaced. Setting the
    	// same state again does nothing.
    	if (tagstate != ts) {	/* Not same? */
    		if (tagstate != null) {
    			tagstate.cleanupTag(this);
    		}
    		tagstate = ts;
    	}
    }
    /* Get current tag state */
    MantisIITagState getTagState() { return tagstate; }
    /**
     * Get sub-tags of tag
     */
    public Set<Tag> getSubTags() {
    	return SubTag.getSubTagsByTag(tag_guid);
    }
	@Override
	public Tag getParentTag() {
		return null;
	}
	public boolean isBlockedUpdateTagAttrib(int idx) {
		// This throws if called after cleanup(), because our_group is null by then.
		return our_group.isBlockedUpdateTagAttrib(idx);
	}
	void setPendingUpdate(int idx) {
		pendingupd[idx] = true;
	}
	void clearPendingUpdate(int idx) {
		pendingupd[idx] = false;
	}
	
	boolean getPendingUpdate(int idx) {
		return pendingupd[idx];
	}
    
    /**
     * MantisIITag state interface - used by tag types that extend tag state with additional
     * capabilities beyond basic state mapping via TagGroupConfig.   This is used by MantisIIGPS
     * tag type - which gets position data from a dedicated parser, and then maps appropriate
     * portions of that data into tag attributes.
     */
    public static interface MantisIITagState {
    	/**
    	 * Called to indicate that tag is being deleted
    	 */
    	void cleanupTag(MantisIITag tag);
    }
}
