/*
 * Gives the X200 base, whose constructor has already built the shared attribute defaults and set
 * two channels, the R200's own factory ID, mode number 433, label and description.
 */
package com.telrelia.drivers.readers.mantis2;

/**
 * Reader Factory for R200 Readers
 *
 */
public class R200ReaderFactory extends X200ReaderFactory {
    public static final String FACTORYID = "R200";
    public static final int MODENUMBER = 433;
    public static final String FACTORYLABEL = "RF Code R200 Readers (network interface)";
    public static final String FACTORYDESC = "RF Code R200 Readers, using the network (TCP/IP) interface for communications.";

    public R200ReaderFactory() {
        setModeNumber(MODENUMBER);
        setID(FACTORYID);
        setReaderFactoryLabel(FACTORYLABEL);
        setReaderFactoryDescription(FACTORYDESC);
    }
}
