package com.telrelia.drivers.readers;

/**
 * Tag link listener extension for lifecycle and attribute change notifications.  
 */ 
public interface TagLinkStatusListener extends TagLinkLifecycleListener {
    /**
     * Notify when tag link attribute is updated.
     * @param link link that was updated.
     */
    public void tagLinkStatusAttributeChange(TagLink link);
}
