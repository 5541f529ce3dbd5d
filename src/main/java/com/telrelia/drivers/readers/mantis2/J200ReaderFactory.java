package com.telrelia.drivers.readers.mantis2;

/**
 * Factory for creating J200 readers, supporting Mantis II communication 
 * protocol (C200, D200, J200, etc), using network interface
 */
public class J200ReaderFactory extends X200ReaderFactory {
    public static final String FACTORYID = "J200";
    /**
     * Mode number passed to setModeNumber; differs from the D200 value of 20.
     */
    public static final int MODENUMBER = 40;
    /** Reader label - {@value} */
    public static final String FACTORYLABEL = "RF Code J200 Readers (network interface)";
    public static final String FACTORYDESC = "RF Code J200 Readers, using the network (TCP/IP) interface for communications.";

    /**
     * Constructor
     */
    public J200ReaderFactory() {
        // Same setup order as the other X200 factories: mode number first, then ID, label and
        // description.
        super();
        setModeNumber(MODENUMBER);
        setID(FACTORYID);
        setReaderFactoryLabel(FACTORYLABEL);
        setReaderFactoryDescription(FACTORYDESC);
    }
}
