package com.telrelia.drivers.readers.mantis2;

/**
 * Factory for creating M250 readers, supporting Mantis II communication 
 * protocol (C200, D200, J200, M200, M250, etc), using network interface
 */
public class M250ReaderFactory extends X200ReaderFactory {
    public static final String FACTORYID = "M250";
    /**
     * Same mode number as the M200 factory; the factory ID is what distinguishes M250 readers.
     */
    public static final int MODENUMBER = 433;          /* 433 = M200 */
    /** label - {@value} */
    public static final String FACTORYLABEL = "RF Code M250 Readers (network interface)";
    public static final String FACTORYDESC = "RF Code M250 Readers, using the network (TCP/IP) interface for communications.";

    public static final String GPS_DATASET = "gpsdata";
    public static final String GPS_DATASET_USE_GLOBAL = "use-global";
    public static final String GPS_DATASET_DEFAULT = GPS_DATASET_USE_GLOBAL;	/* Default to use global setting */

    public static final String GPS_MIN_PERIOD = "gpsminperiod";
    /**
     * The -1 values for the GPS settings mean "defer to the global setting" rather than a real
     * period or threshold.
     */
    public static final int GPS_MIN_PERIOD_USE_GLOBAL = -1;
    public static final Integer GPS_MIN_PERIOD_DEFAULT = GPS_MIN_PERIOD_USE_GLOBAL;

    public static final String GPS_MIN_HORIZ = "gpsminhoriz";
    /**
     * A negative horizontal minimum means the global setting applies, since -1.0 is never a valid
     * real minimum.
     */
    public static final double GPS_MIN_HORIZ_USE_GLOBAL = -1.0;
    public static final double GPS_MIN_HORIZ_DEFAULT = GPS_MIN_HORIZ_USE_GLOBAL;
    
    public static final String GPS_MIN_VERT = "gpsminvert";
    public static final double GPS_MIN_VERT_USE_GLOBAL = -1.0;
    public static final double GPS_MIN_VERT_DEFAULT = GPS_MIN_VERT_USE_GLOBAL;

    /** Attribute: SSL mode */
    public static final String SSLMODE = "sslmode";
    public static final String SSLMODE_DEFAULT = "IFAVAIL";	    /* By default, upgrade if available */

    /**
     * Constructor
     */
    public M250ReaderFactory() {
        super();
        setModeNumber(MODENUMBER);
        setID(FACTORYID);
        setReaderFactoryLabel(FACTORYLABEL);
        setReaderFactoryDescription(FACTORYDESC);
        // M250 raises the group code limit from the base default of 8 to 16.
        setGroupCodeMax(16); 
        // The GPS attributes all default to their use-global values, so a new reader follows the
        // global GPS configuration until overridden.
        addAttribute(GPS_DATASET, GPS_DATASET_DEFAULT);	/* By default, match global */
        addAttribute(GPS_MIN_PERIOD, GPS_MIN_PERIOD_DEFAULT);
        addAttribute(GPS_MIN_HORIZ, GPS_MIN_HORIZ_DEFAULT);
        addAttribute(GPS_MIN_VERT, GPS_MIN_VERT_DEFAULT);
        // The SSL attribute defaults to "IFAVAIL", which upgrades the connection when the reader
        // offers it.
        addAttribute(SSLMODE, SSLMODE_DEFAULT);	    /* By default, upgrade if available */
    }

    /**
     * M250 reports GPS, unlike the base factory, which returns false.
     */
    @Override
    public boolean getGPSSupport() {
        return true;
    }

    /** 
     * return boolean indicating if the interface status is supported
     */
    @Override
    public boolean getInterfaceStatusSupport() {
        return true;
    }
}
