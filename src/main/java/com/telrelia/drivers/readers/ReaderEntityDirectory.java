/*
 * Keeps process-wide static registries of reader entities keyed by ID, together with an
 * active-reader count checked against a limit that license keys set. objectdir holds every
 * registered entity and enforces ID uniqueness across all types. addEntity and removeEntity also
 * file each entity into the one per-type map that matches it first. The find and get methods read
 * straight from these maps. addLicenseKey and removeLicenseKey change the key table and then call
 * updateKeyCount, which recomputes the limit and disables enabled readers while the count exceeds
 * it.
 */
package com.telrelia.drivers.readers;

import com.telrelia.drivers.locationrules.Location;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.locationrules.LocationRuleFactory;
import com.telrelia.ranger.RangerServer;
import com.telrelia.util.keys.LicenseKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class ReaderEntityDirectory {
    /**
     * Master index over all entity types; a second entity with an ID already here is rejected
     * whatever its type.
     */
    private static final HashMap<String,ReaderEntity> objectdir = new HashMap<String,ReaderEntity>();
    private static final HashMap<String,Reader> readerdir = new HashMap<String,Reader>();
    private static final HashMap<String,ReaderChannel> channeldir = new HashMap<String,ReaderChannel>();
    private static final HashMap<String,ReaderFactory> factorydir = new HashMap<String,ReaderFactory>();
    /**
     * A LinkedHashMap, so getTagGroups and getTagGroupIDs iterate tag groups in the order they
     * were added.
     */
    private static final HashMap<String,TagGroup> groupdir = new LinkedHashMap<String,TagGroup>();
    private static final HashMap<String,TagType> typedir = new HashMap<String,TagType>();
    private static final HashMap<String,LocationRule> ruledir = new HashMap<String,LocationRule>();
    private static final HashMap<String,LocationRuleFactory> rulefdir = new HashMap<String,LocationRuleFactory>();
    private static final HashMap<String,Location> locdir = new HashMap<String,Location>();
    private static final HashMap<String,GPS> gpsdir = new HashMap<String,GPS>();
    private static int active_rdr_cnt;
    /**
     * Starts at 0, so activateReader refuses every activation until setActiveReaderLimit or a
     * counted license key raises the limit.
     */
    private static int active_rdr_limit = 0;
    /**
     * Keyed by LicenseKey.getKeyString(), so adding the same key twice stores it once.
     */
    private static final HashMap<String,LicenseKey> keys = new HashMap<String,LicenseKey>();
    
    public static ReaderEntity findEntity(String id) {
        return objectdir.get(id);
    }
    
    public static Reader findReader(String id) {
        return readerdir.get(id);
    }
    
    public static GPS findGPS(String id) {
        return gpsdir.get(id);
    }

    public static ReaderChannel findReaderChannel(String id) {
        return channeldir.get(id);
    }

    public static ReaderFactory findReaderFactory(String id) {
        return factorydir.get(id);
    }
    
    public static TagType findTagType(String id) {
        return typedir.get(id);
    }

    public static LocationRule findLocationRule(String id) {
        return ruledir.get(id);
    }

    public static LocationRuleFactory findLocationRuleFactory(String id) {
        return rulefdir.get(id);
    }

    public static Location findLocation(String id) {
        return locdir.get(id);
    }

    public static TagGroup findTagGroup(String id) {
        return groupdir.get(id);
    }
    
    /**
     * Checks only objectdir, so an ID held by an entity of any type counts as taken.
     */
    public static void testID(String id)
        throws DuplicateEntityIDException
    {
        if(objectdir.containsKey(id)) {
            throw new DuplicateEntityIDException(id);
        }
    }
    
    public static void addEntity(ReaderEntity entity)
        throws DuplicateEntityIDException
    {
        String id = entity.getID();
        // put returns the previous value; on a clash the original entity is put back before
        // throwing, so the directory and the type maps are left unchanged.
        ReaderEntity oldval = objectdir.put(id,entity);
        if(oldval != null) {
            objectdir.put(id,oldval);
            throw new DuplicateEntityIDException(id);
        }
        else if(entity instanceof Reader) {
            readerdir.put(id,(Reader)entity);
        }
        else if(entity instanceof ReaderChannel) {
            channeldir.put(id,(ReaderChannel)entity);
        }
        else if(entity instanceof TagGroup) {
            groupdir.put(id,(TagGroup)entity);
        }
        else if(entity instanceof TagType) {
            typedir.put(id,(TagType)entity);
        }
        else if(entity instanceof ReaderFactory) {
            factorydir.put(id,(ReaderFactory)entity);
        }
        else if(entity instanceof LocationRule) {
            ruledir.put(id,(LocationRule)entity);
        }
        else if(entity instanceof LocationRuleFactory) {
            rulefdir.put(id,(LocationRuleFactory)entity);
        }
        else if(entity instanceof Location) {
            locdir.put(id,(Location)entity);
        }
        else if(entity instanceof GPS) {
            gpsdir.put(id,(GPS)entity);
        }
    }

    /**
     * Removal goes by the entity's ID rather than its identity, and it checks types in the same
     * order as addEntity, so the same per-type map is cleared.
     */
    public static void removeEntity(ReaderEntity entity) {
        String id = entity.getID();
        objectdir.remove(id);
        if(entity instanceof Reader) {
            readerdir.remove(id);
        }
        else if(entity instanceof ReaderChannel) {
            channeldir.remove(id);
        }
        else if(entity instanceof TagGroup) {
            groupdir.remove(id);
        }
        else if(entity instanceof TagType) {
            typedir.remove(id);
        }
        else if(entity instanceof ReaderFactory) {
            factorydir.remove(id);
        }
        else if(entity instanceof LocationRule) {
            ruledir.remove(id);
        }
        else if(entity instanceof LocationRuleFactory) {
            rulefdir.remove(id);
        }
        else if(entity instanceof Location) {
            locdir.remove(id);
        }
        else if(entity instanceof GPS) {
            gpsdir.remove(id);
        }
    }
    
    /**
     * These getters return views backed by the maps, so later adds and removes show through them.
     */
    public static Collection<Reader> getReaders() {
        return readerdir.values();
    }
    
    public static Set<String> getReaderIDs()
    {
    	return readerdir.keySet();
    }
    
    public static Collection<GPS> getGPSs() {
    	return gpsdir.values();
    }
    
    public static Set<String> getGPSIDs() {
    	return gpsdir.keySet();
    }

    public static Collection<ReaderChannel> getReaderChannels() {
        return channeldir.values();
    }
    
    public static Set<String> getReaderChannelIDs() {
        return channeldir.keySet();
    }

    public static Collection<TagGroup> getTagGroups() {
        return groupdir.values();
    }
    
    public static Set<String> getTagGroupIDs() {
        return groupdir.keySet();
    }

    public static Collection<TagType> getTagTypes() {
        return typedir.values();
    }
    
    public static Set<String> getTagTypeIDs() {
        return typedir.keySet();
    }

    public static Collection<ReaderFactory> getReaderFactories() {
        return factorydir.values();
    }
    
    public static Set<String> getReaderFactoryIDs() {
        return factorydir.keySet();
    }

    public static Collection<LocationRule> getLocationRules() {
        return ruledir.values();
    }
    
    public static Set<String> getLocationRuleIDs() {
        return ruledir.keySet();
    }

    public static Collection<LocationRuleFactory> getLocationRuleFactories() {
        return rulefdir.values();
    }
    
    public static Set<String> getLocationRuleFactoryIDs() {
        return rulefdir.keySet();
    }

    public static Set<String> getLocationIDs() {
        return locdir.keySet();
    }
    
    public static Collection<Location> getLocations() {
        return locdir.values();
    }
    
    /**
     * Count a reader activation or deactivation
     * @param to_active - true to activate, false to deactivate
     * @return false if activation would exceed the active reader limit
     */
    public static boolean activateReader(boolean to_active) {
    	// Example: with limit 2 and count 2, the call returns false and the count stays at 2.
    	if(to_active) {
    		if(active_rdr_cnt >= active_rdr_limit)
    			return false;
    		active_rdr_cnt++;
    	}
    	else {
    		// Deactivation has no lower bound and always returns true.
    		active_rdr_cnt--;
    	}
    	return true;
    }
    /**
     * Set active reader limit
     * @param cnt - limit count
     */
    public static void setActiveReaderLimit(int cnt) {
    	// Only changes the limit; readers already active above it stay enabled, because disabling
    	// them is done only in updateKeyCount.
    	active_rdr_limit = cnt;
    }
    
    /**
     * Get active reader limit
     * @return limit count
     */
    public static int getActiveReaderLimit() {
    	return active_rdr_limit;
    }
    
    /**
     * Get current active reader count
     */
    public static int getActiveReaderCount() {
    	return active_rdr_cnt;
    }
    
    /**
     * Add license key - used for active reader limits
     * @param keystr - key string
     */
    public static void addLicenseKey(String keystr) {
    	LicenseKey k = new LicenseKey(keystr);
    	if(!k.isKeyValid() || k.isKeyExpired())	/* We cannot use the key, if expired or invalid */
    		return;
    	if(k.getProductID() != 0)	/* Only processing product ID 0 keys */
    		return;
    	if(!keys.containsKey(k.getKeyString())) {	/* Not in table, add it */
    		keys.put(k.getKeyString(), k);
    		// The limit is recomputed only when the table actually gained a key.
    		updateKeyCount();
    	}
    }

    /**
     * Remove license key
     * @param keystr - key string or "*" for all
     */
    public static void removeLicenseKey(String keystr) {
    	// "*" clears every key; the recount runs only if at least one key was removed.
    	if(keystr.equals("*")) {
    		if(keys.size() > 0) {
    			keys.clear();
    			updateKeyCount();
    		}
    		return;
    	}
    	// The string is parsed through LicenseKey so the lookup uses the same getKeyString form
    	// that addLicenseKey stored.
    	LicenseKey lk = new LicenseKey(keystr);
    	LicenseKey k = keys.remove(lk.getKeyString());
    	if(k != null)
    		updateKeyCount();
    }
    
    /**
     * The limit is the sum of the license counts of unexpired keys, but any unexpired key with
     * count 0 makes it Integer.MAX_VALUE. Example: counts 5 and 3 give 8, and adding a count-0 key
     * gives MAX_VALUE. With no keys the limit becomes 0.
     */
    public static void updateKeyCount() {
    	int cnt = 0;
       	for(LicenseKey k : keys.values()) {
       		if(k.isKeyExpired())	/* Don't count expired keys */
       			continue;
    		if(k.getLicenseCount() == 0) {	/* No limit? */
    			cnt = Integer.MAX_VALUE;	/* Unlimited */
    			break;
    		}
    		else
	    		cnt += k.getLicenseCount();
    	}
       	/* Set count limit */
       	active_rdr_limit = cnt;
		/* If count exceeded, process any deactivations required */
		if(cnt < active_rdr_cnt) { 
			// Readers are visited in HashMap order, so which ones get disabled follows no
			// priority. Example: limit 8 and count 10 disable the first two enabled readers
			// visited.
			for(Reader rdr : getReaders()) {
				// activateReader(false) always returns true, so the enabled flag decides. The call
				// lowers the count, and saveReader persists the disabled state.
				if(rdr.getReaderEnabled() && activateReader(false)) {	/* Disable readers until count is ok */
					rdr.setReaderEnabled(false);
					RangerServer.saveReader(rdr);
				}
				// Checked after each reader, so the loop stops as soon as the count fits the
				// limit.
				if(active_rdr_cnt <= active_rdr_limit) {
					return;
				}
			}
		}
    }
    
    /**
     * A live view of the stored keys; entries dropped for expiry or product ID at add time are
     * never in it.
     */
    public static Collection<LicenseKey> getLicenseKeys() {
    	return keys.values();
    }
}
