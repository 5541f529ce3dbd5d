package com.telrelia.drivers.readers;

/**
 * Tag listener extension for status change, triggered messages, and link notifications
 */
public interface TagStatusListener extends TagLifecycleListener {
    /**
     * Notify on changed tag attribute(s)
     * @param tag tag that changed
     * @param oldval array of old attribute values
     */
    public void tagStatusAttributeChange(Tag tag, Object[] oldval);      /* Notify attribute changes */
    /**
     * Notify when link is added to tag 
     * @param tag associated tag 
     * @param link link that was added
     */
    public void tagStatusLinkAdded(Tag tag, TagLink link);
    /**
     * Notify when link is removed from tag 
     * @param tag associated tag 
     * @param link link that was removed
     */
    public void tagStatusLinkRemoved(Tag tag, TagLink link);
    /**
     * Notify of triggered message for tag
     * @param tag tag associated with triggered message 
     * @param command command that triggered message 
     * @param attrIDs attribute IDs for updated values
     * @param attrvals current values of updated attributes
     */
    public void tagStatusTriggeredMsg(Tag tag, String command, String[] attrIDs, Object[] attrvals);
}
