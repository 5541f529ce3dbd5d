package com.telrelia.ranger;

/**
 * Ranger extension - implemented to provide access to extension services
 */
public interface RangerExtension {
    /**
     * Extension initialization
     */
    void extensionInit();
}
