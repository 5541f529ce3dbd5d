package com.telrelia.drivers.readers;

/**
 * Adds tag link status changes to tag status events.
 */
public interface TagAndLinkStatusListener extends TagStatusListener {
    /**
     * Tag link status attribute changed
     */
    void tagLinkStatusAttributeChange(TagLink link);
}
