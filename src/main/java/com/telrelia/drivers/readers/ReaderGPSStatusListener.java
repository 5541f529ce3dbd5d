/*
 * A status listener that is also told of a reader's GPS fix change.
 */
package com.telrelia.drivers.readers;

public interface ReaderGPSStatusListener extends ReaderStatusListener {
    void readerGPSFixStatusChanged(Reader reader, GPSData.Fix old_fix, GPSData.Fix new_fix);
}
