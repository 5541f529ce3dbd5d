package com.telrelia.ranger;

/**
 * Interface for all classes wishing to be notified of configuration changes
 */
public interface ConfigUpdateListener {
    /**
     * Takes no arguments, so a listener must read the new configuration state itself after the
     * call.
     */
    void configUpdateNotification();
}
