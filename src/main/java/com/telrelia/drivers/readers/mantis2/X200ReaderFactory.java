/*
 * Holds the reader attribute IDs and default values shared by X200-family factories such as R200.
 * Subclasses call addAttribute to extend the set after this constructor runs. The framework reads
 * the result through getReaderAttributeIDs and getDefaultReaderAttributes. ATTRIBS and ATTRIBS_DEF
 * are parallel arrays paired by position, so an entry added to one needs its partner at the same
 * index in the other.
 */
package com.telrelia.drivers.readers.mantis2;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader Factory for X200 Readers
 *
 */
public abstract class X200ReaderFactory extends MantisIIReaderFactory {
    public static final int DEFAULT_PORTNUM = 6500;
    public static final String DEFAULT_HOSTNAME = "192.168.1.129";

    /**
     * List of attributes
     */
    private static final String[] ATTRIBS = { "name", "hostname", "port", "userid", "password",
            "tagtimeout", "ageincount", "ssideltathresh", "offlinelinkageout",
            ATTRIB_SSICUTOFF[0], ATTRIB_SSICUTOFF[1], ATTRIB_AGEOUTTIME[0], ATTRIB_AGEOUTTIME[1], ATTRIB_CHANNEL_BIAS[0],
            ATTRIB_CHANNEL_BIAS[1], "noisethresh", "evtpersecthresh", "serialdriver",
            "serialbaud", "reporttriggers", "mergechannels", "joinchannels",
            "upconnenabled", "upconnrdrid", "upconnpwd", "partindex", "partcount",
            "partrotperiod", "pfimask", "pfivalue", "pchgignmask", "positionsrc",
            "staticlatlon", "gpsminssi" };

    /**
     * This map is the single store of attribute IDs and defaults; the attribs array is rebuilt
     * from its keys whenever it changes.
     */
    private Map<String, Object> attrib_defaults = new HashMap<String, Object>(); /* Default values by attribute ID */
    private String[] attribs;

    /**
     * Default attribute values
     */
    private static final Object[] ATTRIBS_DEF = { "", DEFAULT_HOSTNAME, Integer.valueOf(DEFAULT_PORTNUM), "", "",
            Integer.valueOf(DEFAULT_TAGTIMEOUT), Integer.valueOf(DEFAULT_AGEINCOUNT),
            Integer.valueOf(DEFAULT_SSIDELTATHRESH), Integer.valueOf(DEFAULT_OFFLINELINKAGEOUT),
            Integer.valueOf(DEFAULT_CHANNEL_SSICUTOFF), Integer.valueOf(DEFAULT_CHANNEL_SSICUTOFF),
            Integer.valueOf(DEFAULT_CHANNEL_AGEOUTTIME), Integer.valueOf(DEFAULT_CHANNEL_AGEOUTTIME),
            Integer.valueOf(DEFAULT_CHANNEL_BIAS), Integer.valueOf(DEFAULT_CHANNEL_BIAS),
            Integer.valueOf(DEFAULT_NOISETHRESH), Integer.valueOf(DEFAULT_EVTPERSECTHRESH), "bridge",
            Integer.valueOf(DEFAULT_SERPORT_BAUD), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),
            Boolean.valueOf(false), "", "", Integer.valueOf(DEFAULT_PARTINDEX), Integer.valueOf(DEFAULT_PARTCOUNT),
            Integer.valueOf(DEFAULT_PARTPERIOD), Integer.valueOf(DEFAULT_PAYLOADFAULTINMASK),
            Integer.valueOf(DEFAULT_PAYLOADFAULTINVALUE), Integer.valueOf(DEFAULT_PAYLOADCHGIGNOREMASK), "NONE",
            X200ReaderFactory.DEFAULT_STATICLATLON, Integer.valueOf(DEFAULT_GPS_MIN_SSI) };

    protected X200ReaderFactory() {
        for (int i = 0; i < ATTRIBS.length; i++) {
            this.attrib_defaults.put(ATTRIBS[i], ATTRIBS_DEF[i]);
        }
        // The ID array comes from the HashMap key set, so its order is whatever the map yields,
        // not the order of ATTRIBS.
        this.attribs = attrib_defaults.keySet().toArray(new String[0]);

        // Subclass constructors run after this and may change the channel count.
        setChannelCount(2); /* We have two channels on basic X200 */
    }

    /**
     * Putting an ID that already exists only replaces its default, so the ID array keeps the same
     * entries.
     */
    protected void addAttribute(String id, Object defval) {
        attrib_defaults.put(id, defval);
        this.attribs = attrib_defaults.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getReaderAttributeIDs() {
        // Returns the stored array itself, which addAttribute replaces with a fresh one rather
        // than changing in place.
        return this.attribs;
    }

    @Override
    public Map<String, Object> getDefaultReaderAttributes() {
        // A new map is returned on each call, so callers that put or remove entries leave the
        // stored defaults unchanged.
        return new HashMap<String, Object>(this.attrib_defaults);
    }

    /**
     * Version of this class
     * @return 1
     */
    public int getVersion() {
        return 1;
    }
}
