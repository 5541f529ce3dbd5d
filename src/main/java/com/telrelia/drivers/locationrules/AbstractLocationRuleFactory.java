package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.readers.DuplicateEntityIDException;
import com.telrelia.drivers.readers.ReaderEntityDirectory;

/**
 * Abstract superclass for location rule factories - handles common operations
 */
public abstract class AbstractLocationRuleFactory implements LocationRuleFactory {
    private LocationRuleEngine engine;
    
    /**
     * Constructor for sub-classes
     */
    protected AbstractLocationRuleFactory() {
    }
    /**
     * Initialize - prepare for use
     */
    public void init() throws DuplicateEntityIDException, BadParameterException {
    	// A factory cannot be registered until an engine has been set.
    	if (engine == null) {
    		throw new BadParameterException("LocationRuleEngine not set");
    	}
        // Throws DuplicateEntityIDException if the ID returned by the subclass is already in the
        // directory.
        ReaderEntityDirectory.addEntity(this);
    }
    /**
     * Clear factory - undo prepare for use
     */
    public void cleanup() {
        ReaderEntityDirectory.removeEntity(this);
    }
    /**
     * Get ID
     * @return ID
     */
    public abstract String getID();
    /**
     * Set ID - does nothing - should be set by sub-class
     * @param id - ID to set
     */
    public void setID(String id) {
    }
    /**
     * Set LocationRuleEngine
     */
    public void setLocationRuleEngine(LocationRuleEngine eng) {
    	engine = eng;
    }
    /**
     * Get LocationRuleEngine
     */
    public LocationRuleEngine getLocationRuleEngine() {
    	return engine;
    }
}
