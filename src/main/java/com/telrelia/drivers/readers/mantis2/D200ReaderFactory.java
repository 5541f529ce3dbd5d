package com.telrelia.drivers.readers.mantis2;

/**
 * Factory for creating D200 readers, supporting Mantis II communication 
 * protocol (C200, D200, etc), using network interface
 */
public class D200ReaderFactory extends X200ReaderFactory {
    /**
     * Factory entity ID registered via setID, distinct from the numeric mode number below.
     */
    public static final String FACTORYID = "D200";
    public static final int MODENUMBER = 20;
    /** Reader label - {@value} */
    public static final String FACTORYLABEL = "RF Code D200 Readers (network interface)";
    public static final String FACTORYDESC = "RF Code D200 Readers, using the network (TCP/IP) interface for communications.";

    /**
     * Constructor
     */
    public D200ReaderFactory() {
        super();
        // The mode number is set before the ID and label, so it is in place whatever else the
        // constructor goes on to do.
        setModeNumber(MODENUMBER);
        setID(FACTORYID);
        setReaderFactoryLabel(FACTORYLABEL);
        setReaderFactoryDescription(FACTORYDESC);
    }
}
