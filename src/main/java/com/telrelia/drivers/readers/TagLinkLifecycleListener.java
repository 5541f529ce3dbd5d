package com.telrelia.drivers.readers;

/**
 * Tag link high level lifecycle listener
 */
public interface TagLinkLifecycleListener {
    /**
     * Notify when link is added to tag
     * @param tag associated tag 
     * @param link link that was added
     */
    public void tagLinkAdded(Tag tag, TagLink link);
    /**
     * Notify when link is removed from tag 
     * @param tag associated tag 
     * @param link link that was removed
     */
    public void tagLinkRemoved(Tag tag, TagLink link);
}
