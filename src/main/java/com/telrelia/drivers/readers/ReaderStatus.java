package com.telrelia.drivers.readers;

/**
 * Reader status enumeration
 */
public enum ReaderStatus {
	/**
	 * The ord values are fixed codes set in the constructor and can differ from ordinal() if
	 * constants are reordered.
	 */
	DISABLED(0),
	CONNECTING(1), INITIALIZING(2), INITIALIZED(3), /* Startup */
	ACTIVE(4), /* Running */
	/* Shutdown */
	DISCONNECTING(5), DISCONNECTED(6),
	// failures
	READERFAILURE(7), // device reported failure status
	CONFIGFAILURE(8), // configuration of device failed
	CONNECTFAILURE(9), // failed to connect
	// other active running
	NOISEDETECTED(10), // noise detected
	UNKNOWN(11),	/* Device status unknown */
	ACCESSDENIED(12), /* Device IO access denied */
	HIGHTRAFFIC(13), /* High tag traffic to reader */
	FIRMWAREUPGRADING(14);

    private int ord;
    
    private ReaderStatus(int idx) {
        ord = idx;
    }
    
    /**
     * Only ACTIVE, NOISEDETECTED and HIGHTRAFFIC count as online; every other status, including
     * INITIALIZED, is offline.
     */
    public static boolean isOnline(ReaderStatus rs) {
    	switch(rs) {
    	case ACTIVE:
    	case NOISEDETECTED:
    	case HIGHTRAFFIC:
    		return true;
    	default:
    		return false;
    	}
    }
    public int getOrd() { return ord; }
};
