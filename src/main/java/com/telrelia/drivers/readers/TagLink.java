package com.telrelia.drivers.readers;

import java.util.Map;

/**
 * Tag link interface - tag status relative to a specific channel
 */
public interface TagLink {

    /**
     * Attribute ID for the signal strength value of a link, readable through
     * readTagLinkAttribute(String).
     */
    public static final String ATTRIB_SSI = "ssi";
    /**
     * Get associated tag
     */
    public Tag getTag();
    /**
     * Get attached channel
     */
    public ReaderChannel getChannel();
    /**
     * Read multiple tag attribute values
     * @param values array for Object values
     * @param startidx index of first attribute to read
     * @param cnt number of attributes to read
     * @return number of attributes actually read
     */
    public int readTagLinkAttributes(Object[] values, int startidx, int cnt);
    /**
     * Read single tag attribute value 
     * @param idx attribute index
     * @return Object value
     */
    public Object readTagLinkAttribute(int idx);
    /**
     * Read single tag link attribute value 
     * @param attr attribute
     * @return Object value
     */
    public Object readTagLinkAttribute(String attr);
    /**
     * Get all tag link attributes, and values
     * @return map of entries
     */
    public Map<String,Object> getTagLinkAttributes();
    /**
     * Test if link is lost
     * @return true if lost
     */
    public boolean isLinkLost();
    /**
     * Get tag link attribute count 
     */
    public int getTagLinkAttributeCount();
    /**
     * Clean up tag link
     */
    public void cleanup();
}
