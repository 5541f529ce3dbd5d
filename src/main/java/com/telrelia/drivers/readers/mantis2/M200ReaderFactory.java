package com.telrelia.drivers.readers.mantis2;

/**
 * Factory for creating M200 readers, supporting Mantis II communication 
 * protocol (C200, D200, J200, M200, etc), using network interface
 */
public class M200ReaderFactory extends X200ReaderFactory {
    public static final String FACTORYID = "M200";
    /**
     * The M250 factory reuses this same mode number, so the two cannot be told apart by mode
     * alone.
     */
    public static final int MODENUMBER = 433;          /* 433 = M200 */
    /** Reader label - {@value} */
    public static final String FACTORYLABEL = "RF Code M200 Readers (network interface)";
    public static final String FACTORYDESC = "RF Code M200 Readers, using the network (TCP/IP) interface for communications.";

    /**
     * Constructor
     */
    public M200ReaderFactory() {
        // The M200 setup mirrors the D200 and J200 factories, differing only in the mode number
        // and the strings.
        super();
        setModeNumber(MODENUMBER);
        setID(FACTORYID);
        setReaderFactoryLabel(FACTORYLABEL);
        setReaderFactoryDescription(FACTORYDESC);
    }
}
