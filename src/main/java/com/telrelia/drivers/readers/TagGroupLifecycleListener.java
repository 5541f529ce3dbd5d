package com.telrelia.drivers.readers;

/**
 * Tag group high level lifecycle listener (internal for item updates)
 */
public interface TagGroupLifecycleListener {
    /**
     * Handle created group
     * @param tagGroup tag group that was added
     */
    public void tagGroupLifecycleCreate(TagGroup tagGroup);
    /**
     * Handle deleted group
     * @param tagGroup tag group that was deleted
     */
    public void tagGroupLifecycleDelete(TagGroup tagGroup);
}
