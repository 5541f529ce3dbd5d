package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.readers.DuplicateEntityIDException;
import com.telrelia.drivers.readers.ListDouble;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.ReaderLifecycleListener;
import com.telrelia.drivers.readers.SessionUsingReaderFactory;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base factory for reader types, supporting Mantis II communication, using
 * network interface
 */
public abstract class MantisIIReaderFactory implements SessionUsingReaderFactory {
	/** Attribute: hostname of the reader */
	public static final String ATTRIB_HOSTNAME = "hostname";
	/** Attribute: port number */
	public static final String ATTRIB_PORTNUM = "port";
	/** Attribute: login user ID */
	public static final String ATTRIB_USERID = "userid";
	/** Attribute: login password */
	public static final String ATTRIB_PASSWORD = "password";
	/** Attribute: no data timeout - tag info assumed gone if persist for this interval (in sec)*/
	public static final String ATTRIB_TAGTIMEOUT = "tagtimeout";
	/**  Attribute: minimum seen events per before allowing reporting (in 0.5 sec ticks)*/
	public static final String ATTRIB_AGEINCOUNT = "ageincount";
	/** Attribute: threshold for change in signal strength to assert an interim status payload */
	public static final String ATTRIB_SSIDELTATHRESH = "ssideltathresh";
	/** Attribute: lifetime after last event from tag after which it is dropped from Mantis DB */
	public static final String ATTRIB_OFFLINELINKAGEOUT = "offlinelinkageout";
	/** Attribute: age out time for channel links (broken out by channel) */
	public static final String[] ATTRIB_AGEOUTTIME = { "ageouttimeA", "ageouttimeB"};
	/** Attribute: SSI cutoff for output (broken out by channel) */
	public static final String[] ATTRIB_SSICUTOFF = { "ssicutoffA", "ssicutoffB"};
    /** Attribute: channel bias for channel */
    public static final String[] ATTRIB_CHANNEL_BIAS =  {"channelbiasA", "channelbiasB"};
	/** Attribute: serial port driver */
	public static final String ATTRIB_SERPORT_DRVR = "serialdriver";
	/** Attribute: serial port baud rate */
	public static final String ATTRIB_SERPORT_BAUD = "serialbaud";
	/** Attribute: per-channel noise level threshold (in dBm) */
	public static final String ATTRIB_NOISETHRESH = "noisethresh";
	/** Attribute: whether to report trigger events */
	public static final String ATTRIB_REPORTTRIGGERS = "reporttriggers";
	/** Attribute: whether to merge channels (logical OR) on input */
	public static final String ATTRIB_MERGECHANNELS = "mergechannels";
	/** Attribute: whether reverse connection to server is enabled */
	public static final String ATTRIB_UPCONNENABLED = "upconnenabled";
	/** Attribute: reader ID for reverse connect login */
	public static final String ATTRIB_UPCONNRDRID = "upconnrdrid";
	/** Attribute: password for reverse connect login */
	public static final String ATTRIB_UPCONNPWD = "upconnpwd";
	/** Attribute: rotation count for sub-polling */
	public static final String ATTRIB_PARTCOUNT = "partcount";
	/** Attribute: rotation index for sub-polling - used with partcount */
	public static final String ATTRIB_PARTINDEX = "partindex";
	/** Attribute: rotation period for sub-polling - used when partcount >= 1 */
	public static final String ATTRIB_PARTPERIOD = "partrotperiod";
	/** Attribute: event/sec threshold for reporting tag to port */
	public static final String ATTRIB_EVTPERSECTHRESH = "evtpersecthresh";
    /** Attribute: join both channels for a single event */
    public static final String ATTRIB_JOINCHANNELS = "joinchannels";
	public static final String ATTRIB_READERNAME = "name";
	public static final String ATTRIB_PAYLOADFAULTINMASK = "pfimask";
	public static final String ATTRIB_PAYLOADFAULTINVALUE = "pfivalue";
	public static final String ATTRIB_PAYLOADCHGIGNOREMASK = "pchgignmask";
	public static final String ATTRIB_GPS_MIN_SSI = "gpsminssi";
	/** Default timeout (in sec) */
	public static final int DEFAULT_TAGTIMEOUT = 60;
	/** Default age in count (in 0.5 second ticks) */
	public static final int DEFAULT_AGEINCOUNT = 0;
	/** Default SSI delta thresh (in db) */
	public static final int DEFAULT_SSIDELTATHRESH = 3;
	/** Default age for offline tag link */
	public static final int DEFAULT_OFFLINELINKAGEOUT = 60;
	/** Default age out time for channel */
	public static final int DEFAULT_CHANNEL_AGEOUTTIME = 30;
	/** Default SSI cutoff for output to port */
	public static final int DEFAULT_CHANNEL_SSICUTOFF = 0;	/* Acceptance value */
    /** Default channel bias */
    public static final int DEFAULT_CHANNEL_BIAS = 0;
	/** Default serial port driver */
	public static final String DEFAULT_SERPORT_DRVR = "bridge";
	/** Default serial port baud */
	public static final int DEFAULT_SERPORT_BAUD = 115200;
	/** Default per-channel noise level threshold */
	public static final int DEFAULT_NOISETHRESH = -80;
	/** Default for reporting trigger */
	public static final boolean DEFAULT_REPORTTRIGGERS = false;
	/** Default for channel merge */
	public static final boolean DEFAULT_MERGECHANNELS = false;
	/** Default for reverse connection enable */
	public static final boolean DEFAULT_UPCONNENABLED = false;

	/** Default reader ID for reverse connect login  */
	public static final String DEFAULT_UPCONNRDRID = "";

	/** Default password for reverse connect login  */
	public static final String DEFAULT_UPCONNPWD = "";
	/** Default rotation count for sub-polling */
	public static final int DEFAULT_PARTCOUNT = 1;
	/** Default rotation index for sub-polling - used with partcount */
	public static final int DEFAULT_PARTINDEX = 0;
	/** Default rotation period for sub-polling - used when partcount >= 1 */
	public static final int DEFAULT_PARTPERIOD = 0;
	/** Default: event/sec threshold for reporting tag to port */
	public static final int DEFAULT_EVTPERSECTHRESH = 0;
    /** Default: join both channels for a single event */
    public static final boolean DEFAULT_JOINCHANNELS = false;
	/** Default display name for reader */
	public static final String DEFAULT_READERNAME = "";
	/** Default inbound fault mask for payloads */
	public static final int DEFAULT_PAYLOADFAULTINMASK = 0;
	/** Default inbound fault test value for payloads */
	public static final int DEFAULT_PAYLOADFAULTINVALUE = 0;
	/** Default payload change ignore mask for payloads */
	public static final int DEFAULT_PAYLOADCHGIGNOREMASK = 0;
	/** SSI for no minimum */
	public static final int GPS_MIN_SSI_NOMIN = 0;
	public static final int DEFAULT_GPS_MIN_SSI = GPS_MIN_SSI_NOMIN;

	/** Attribute: position source (GPS, STATIC, NONE) */
	public static final String ATTRIB_POSITIONSRC = "positionsrc";
	public static final String ATTRIB_POSITIONSRC_NONE = "NONE";
	public static final String ATTRIB_POSITIONSRC_GPS = "GPS";
	public static final String ATTRIB_POSITIONSRC_STATIC = "STATIC";
	public static final String DEFAULT_POSITIONSRC = ATTRIB_POSITIONSRC_NONE;
	/** If static, position attribute for virtual GPS */
	public static final String ATTRIB_STATICLATLON = "staticlatlon";
	/**
	 * Fallback static position of 0.0, 0.0, also used by MantisIIGPS when the configured list
	 * holds fewer than two values.
	 */
	public static final ListDouble DEFAULT_STATICLATLON = new ListDouble(new Double[] {0.0, 0.0});

	/**
	 * The returned array is shared rather than copied, so callers must not modify it.
	 */
	private static final String[] SUPPORTED_TAGTYPEIDS = 
		{ 
			"mantis00A", "mantis00B", 
			"mantis01A", "mantis01B",
			"mantis02A", "mantis02B", "mantis02C", "mantis02D", "mantis02E",
			"mantis04A", "mantis04B", "mantis04C", "mantis04D", "mantis04E", "mantis04F",
			"mantis04H", "mantis04I", "mantis04J",
			"mantis04L", "mantis04M", "mantis04N", "mantis04O", "mantis04P", "mantis04R", "mantis04S", "mantis04T", "mantis04U"
		};

	private SessionFactory fact = null;
	private ArrayList<ReaderLifecycleListener> lifecycle_listeners = new ArrayList<ReaderLifecycleListener>();
	private int modenum;
	private String factoryid;
	private String label;
	private String desc;
	/**
	 * Two channels by default; this matches the two-element per-channel attribute arrays such as
	 * ageouttimeA/B.
	 */
	private int chan_cnt = 2;	/* Default to 2 channels */
	/**
	 * Group code limit; subclasses such as M250 raise it with setGroupCodeMax.
	 */
	private int max_grp_code = 8;	/* Default to 8 group codes */

    public void init() throws BadParameterException, DuplicateEntityIDException {
    	// A session factory must be set before init, or the factory never registers in the
    	// directory.
    	if (fact == null) {
    		throw new BadParameterException("Session Factory missing");
    	}
    	/* Register ourselves in directory */
    	ReaderEntityDirectory.addEntity(this);
    }
    /**
     * Cleanup for deletion
     */
    public void cleanup() {
    	// After cleanup the listener list is null, so adding a listener or firing a lifecycle
    	// event afterwards would fail.
    	if (lifecycle_listeners != null) {
    		lifecycle_listeners.clear();
    		lifecycle_listeners = null;
    	}
    }
	/**
	 * Get factory entity ID (unique ID, not the mode number)
	 * @return ID
	 */
	public String getID() {
		return factoryid;
	}
	/**
	 * Set factory entity ID
	 * @param id - factory ID
	 */
	public void setID(String id) {
		factoryid = id;
	}
	/**
	 * Get attribute IDs needed for configuration of the factory
	 * @return attribute ID array
	 */
	public abstract String[] getReaderAttributeIDs();
	/**
	 * Get label for the reader family handled by this factory.
	 * @return label for reader family
	 */
	public String getReaderFactoryLabel() {
		return label;
	}
	protected void setReaderFactoryLabel(String lab) {
		label = lab;
	}
	/**
	 * Get description for the reader family handled by this factory.
	 * @return description for reader family
	 */
	public String getReaderFactoryDescription() {
		return desc;
	}
	protected void setReaderFactoryDescription(String descript) {
		desc = descript;
	}
	/**
	 * Get map of the default attribute values for configuration attributes (if any).
	 * @return map of default values
	 */
	public abstract Map<String, Object> getDefaultReaderAttributes();
	/**
	 * Construct concrete reader instance. The reader is returned before initialization or attribute setting.
	 * @return constructed reader
	 */
	public Reader createReader() {
		// Each reader keeps a reference to this factory for its mode number, channel count and
		// listeners.
		return new MantisIIReader(this);
	}
	/**
	 * Return list (collection) of supported tag type IDs (e.g. "mantis00A").
	 * @return collection of supported tag type IDs
	 */
	public String[] getSupportedTagTypeIDs() {
		return SUPPORTED_TAGTYPEIDS;
	}
	/**
     * Set associated session factory (used for those that implement session factory separately from
     * reader factory
     */
	public void setSessionFactory(SessionFactory sessfact) {
		fact = sessfact;
	}
	/**
     * Get associated session factory (used for those that implement session factory separately from
	 * reader factory), or null if reader factory implements session factory directly.
	 * @return session factory - null if reader factory implements itself
	 */
	public SessionFactory getSessionFactory() {
		return fact;
	}
	/**
	 * Get mode ID number
	 */
	int getModeNumber() {
		return modenum;
	}
	/**
	 * Set mode ID number
	 */
	protected void setModeNumber(int mode) {
		modenum = mode;
	}
	/**
	 * Tag link attribute IDs
	 */
	public String[] getTagLinkAttributeIDs() {
		return MantisIITagLink.TAGLINKATTRIBIDS;
	}
	/**
	 * Add reader lifecycle listener
	 * @param listener - ReaderLifecycleListener
	 */
	public void addReaderLifecycleListener(ReaderLifecycleListener listener) {
		lifecycle_listeners.add(listener);
	}
	/**
	 * Remove reader lifecycle listener.
	 * @param listener - ReaderLifecycleListener to remove
	 */
	public void removeReaderLifecycleListener(ReaderLifecycleListener listener) {
		lifecycle_listeners.remove(listener);
	}
	/**
	 * Call reader lifecycle listeners for create event
	 * @param reader
	 */
	void callReaderLifecycleForCreate(Reader reader) {
		// Listeners are called in the order they were added; a listener that throws stops the rest
		// from being called.
		for (ReaderLifecycleListener lsnr : lifecycle_listeners) {
			lsnr.readerLifecycleCreate(reader);
		}
	}
	/**
	 * Call reader lifecycle listeners for delete event
	 * @param reader
	 */
	void callReaderLifecycleForDelete(Reader reader) {
		for (ReaderLifecycleListener lsnr : lifecycle_listeners) {
			lsnr.readerLifecycleDelete(reader);
		}
	}
	/**
	 * Call reader lifecycle listeners for enable event
	 * @param reader
	 */
	void callReaderLifecycleForEnable(Reader reader, boolean enable) {
		// The enable flag tells listeners whether the reader was enabled or disabled.
		for (ReaderLifecycleListener lsnr : lifecycle_listeners) {
			lsnr.readerLifecycleEnable(reader, enable);
		}
	}
    /**
     * Get count of channels for reader type
     * @return reader channel count
     */
    int getChannelCount() {
        return chan_cnt;
    }
    protected void setChannelCount(int count) {
        chan_cnt = count;
    }
    
    protected void setGroupCodeMax(int count) {
    	max_grp_code = count;
    }
    public int getGroupCodeMax() {
    	return max_grp_code;
    }
    /** 
     * return boolean indicating if gps is supported (reported)
     */
    public boolean getGPSSupport() {
        // Subclasses override this to return true when their readers report GPS data.
        return false;
    }
    /** 
     * return boolean indicating if the interface status is supported
     */
    public boolean getInterfaceStatusSupport() {
        return false;
    }

}
