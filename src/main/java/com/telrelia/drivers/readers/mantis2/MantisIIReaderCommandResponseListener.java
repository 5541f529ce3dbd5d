package com.telrelia.drivers.readers.mantis2;

import java.util.List;

/**
 * Callback to get command line results for reader command lines
 */
public interface MantisIIReaderCommandResponseListener {
    /**
     * The err_flag is set when the reader reported an error; the response holds the returned lines
     * either way.
     */
    public void commandResponseCallback(MantisIIReaderSession sess, List<String> response, boolean err_flag);
}
