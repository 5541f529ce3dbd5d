package com.telrelia.drivers.readers;

import java.util.Map;

/**
 * Reader factory - creates readers of a given reader type
 */
public interface ReaderFactory extends ReaderEntity {
    /**
     * Get reader attribute names for factory
     */
    String[] getReaderAttributeIDs();
    /**
     * Get reader factory label (short label for UI)
     */
    String getReaderFactoryLabel();
    /**
     * Additional user-friendly NON-HTML reader factory description information
     */
    String getReaderFactoryDescription();
    /**
     * Return map with default/initial reader attributes, if any
     */
    Map<String,Object> getDefaultReaderAttributes();
    /**
     * Create reader 
     */
    Reader createReader();
    /**
     * Get supported tag type IDs
     */
    String[] getSupportedTagTypeIDs();

    /**
     * Get tag link attributes
     */
    String[] getTagLinkAttributeIDs();
    /**
     * Add reader lifecycle listener
     */
    void addReaderLifecycleListener(ReaderLifecycleListener lsnr);
    /**
     * Remove reader lifecycle listener
     */
    void removeReaderLifecycleListener(ReaderLifecycleListener lsnr);
    
    /**
     * Get version
     */
    public int getVersion();
}
