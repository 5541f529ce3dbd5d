/*
 * Callbacks for a reader being created, deleted, or enabled or disabled, with the new enabled
 * state passed in.
 */
package com.telrelia.drivers.readers;

/**
 * Reader lifecycle listener
 */
public interface ReaderLifecycleListener {
    void readerLifecycleCreate(Reader reader);
    void readerLifecycleDelete(Reader reader);
    void readerLifecycleEnable(Reader reader, boolean enabled);
}
