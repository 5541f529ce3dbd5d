package com.telrelia.drivers.readers;

/**
 * Tag high level lifecycle listener
 */
public interface TagLifecycleListener {
    /**
     * Notify on tag creation with given cause
     * @param tag tag that was created
     * @param cause creation cause
     */
    public void tagLifecycleCreate(Tag tag, String cause);
    /**
     * Notify on tag deletion (removed form system)
     * @param tag tag that was deleted
     */
    public void tagLifecycleDelete(Tag tag);
}
