/*
 * Notified when a reader's status changes, with both the old and the new value.
 */
package com.telrelia.drivers.readers;

/**
 * Reader status listener
 */
public interface ReaderStatusListener {
    void readerStatusChanged(Reader reader, ReaderStatus oldval, ReaderStatus newval);
}
