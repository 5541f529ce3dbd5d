package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.readers.DuplicateEntityIDException;
import com.telrelia.drivers.readers.GPS;
import com.telrelia.drivers.readers.GPSData;
import com.telrelia.drivers.readers.ListDouble;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.ranger.RangerServer;

import java.util.Collection;
import java.util.HashMap;

/**
 * Implementation of the GPS interface for MantisII readers
 *
 */
public class MantisIIGPS implements GPS {
	private String id;
	private String readerid;
	private GPSData data;
	private String type;
    
    /**
     * Last known position per tag GUID, kept so each tag report can carry where the reader was
     * when it was seen.
     */
    private HashMap<String, GPSData> last_gpsdata_by_tagid;
	
    /**
     * Constructor
     * @param rdrid - mantis II reader ID
     */
    MantisIIGPS(String rdrid) {
        // Starts with no fix; real positions arrive later through setGPSData.
        last_gpsdata_by_tagid = new HashMap<String, GPSData>();
        data = new GPSData(GPSData.Fix.NO_FIX);
        type = "GPS";
        readerid = rdrid;
    }
    /**
     * Constructor
     * @param rdrid - mantis II reader ID
     * @param pos - static position (latitude, longitude)
     */
    MantisIIGPS(String rdrid, ListDouble pos) {
        last_gpsdata_by_tagid = new HashMap<String, GPSData>();
        // A static position needs at least latitude and longitude; a shorter list falls back to
        // 0.0, 0.0.
        if (pos.size() < 2) {
        	pos = MantisIIReaderFactory.DEFAULT_STATICLATLON;
        }
        // A static position is treated as a 2D fix from the first two list entries; altitude and
        // the other fields stay null.
        data = new GPSData(GPSData.Fix.FIX_2D, pos.get(0), pos.get(1),
        		null, null, null, null, null);
        type = "STATIC";
        readerid = rdrid;
    }
    
    /**
     * The ID must be set through setID before init, because registration in the directory is keyed
     * by it.
     */
    public void init() throws DuplicateEntityIDException, BadParameterException {
        if (readerid == null) {
            throw new BadParameterException("Missing reader ID");
        }
        if (id == null) {
            throw new BadParameterException("Missing ID");
        }
        /* Add ourselves to directory */
        ReaderEntityDirectory.addEntity(this);
        /* Notify create to server */
        RangerServer.notifyGPSCreate(this);
    }
    public void cleanup() {
    	// A null ID marks the object as already cleaned up, so a second cleanup call does nothing.
    	if (id != null) {
            RangerServer.notifyGPSDelete(this);
            ReaderEntityDirectory.removeEntity(this);
            // Clearing the ID after removal makes later cleanup calls no-ops.
            id = null;
    	}
    }

    public String getID() {
        return id;
    }
    public void setID(String newid) {
        id = newid;
    }
    /* GPS entity access */
    public Reader getReader() {
        if (readerid != null) {
            return ReaderEntityDirectory.findReader(readerid);
        }
        return null;
    }
    public String getReaderID() {    
        return readerid;
    }
    /**
     * Get GPS data for GPS
     */
    public GPSData getGPSData() {
        return data;
    }
    /**
     * Set GPS data for GPS
     */
    void setGPSData(GPSData gps) {
    	// The previous data is kept so listeners can compare the old and new position.
    	GPSData prev = data;
        data = gps;
        RangerServer.notifyGPSDataUpdate(this, prev);
    }
    /**
     * Get type
     */
    public String getType() {
        return type;
    }
    /**
     * Get last GPS data for given tag
     * @param guid - tag GUID
     * @return GPS data, or null if none
     */
    public GPSData getLastGPSDataForTag(String guid) {
        return last_gpsdata_by_tagid.get(guid);
    }
    /**
     * Set last GPS data for given tag
     * @param guid - tag GUID
     * @param dat - GPS data (or null, to remove)
     */
    public void setTagGPSData(String guid, GPSData dat) {
    	// Passing null removes the tag's entry, so the map holds no null values.
    	if (dat != null) {
    	    last_gpsdata_by_tagid.put(guid, dat);
    	}
    	else {
    		last_gpsdata_by_tagid.remove(guid);
    	}
    }
    /**
     * Set last GPS data for given tag
     * @param guid - tag GUID
     */
    public void setTagGPSData(String guid) {
    	// Records the GPS's current data as this tag's last position.
    	setTagGPSData(guid, data);
    }
    
    /**
     * Cleanup tag related stores
     * @param guid - guid of tag going away
     */
    static void cleanupTag(String guid) {
        // Walks every registered GPS so that a departing tag leaves no stale entry in any of them.
        Collection<GPS> gpss = ReaderEntityDirectory.getGPSs();
        for (GPS gps: gpss) {
    	    if (gps instanceof MantisIIGPS) {
    	        ((MantisIIGPS)gps).last_gpsdata_by_tagid.remove(guid);
    	    }
    	}
    }
}
