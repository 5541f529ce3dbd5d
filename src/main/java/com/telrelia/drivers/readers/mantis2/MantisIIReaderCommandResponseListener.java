package com.telrelia.drivers.readers.mantis2;

import java.util.List;

/**
 * Callback to get command line results for reader command lines
 */
public interface MantisIIReaderCommandResponseListener {
    /**
     * The completed flag is false when the command was rejected or cancelled, or timed out with no
     * reply; the response holds the returned lines either way.
     */
    public void commandResponseCallback(MantisIIReaderSession sess, List<String> response, boolean completed);
}
