package com.telrelia.drivers.readers;

import java.util.Map;
import java.util.Set;

/**
 * Tag - belongs to a tag group and has tag links
 */
public interface Tag {
    /**
     * Copies attribute values into values starting at off, up to len entries; the return value is
     * a count.
     */
    public int readTagAttributes(Object[] values, int off, int len);
    public Object  readTagAttribute(int idx);
    /**
     * Return map of tag attributes
     */
    public Map<String,Object> getTagAttributes();
    /**
     * Get tag GUID
     */
    public String getTagGUID();
    /**
     * Get tag ID
     */
    public String getTagID();
    /**
     * Get group tag belongs to
     */
    public TagGroup getTagGroup();
    /**
     * Get tag type
     */
    public TagType getTagType();
    /**
     * Find tag link for channel
     */
    public TagLink findTagLink(ReaderChannel ch);
    /**
     * Get tag links
     */
    public Map<String,TagLink> getTagLinks();
    /**
     * Get count of tag links
     */
    public int getTagLinkCount();
    /**
     * Init tag
     */
    public void init();
    /**
     * Tag cleanup
     */
    public void cleanup();
    /**
     * Lock or unlock tag
     */
    public int lockUnlockTag(boolean lockit);
    /* Test if valid tag */
    public boolean isValid();
    /**
     * Get defaulted tag attributes
     */
    public Set<String> getDefaultedTagAttributes();
    /**
     * Is given attribute index defaulted
     */
    public boolean isDefaultFlagged(int idx);
    /**
     * Get sub tags if available
     */
    public Set<Tag> getSubTags();
    /**
     * Get parent tag if available
     */
    public Tag getParentTag();
    /**
     * Update tag attributes
     */
	public void updateTagAttributes(int[] modids, Object[] vals, int off);
    
}
