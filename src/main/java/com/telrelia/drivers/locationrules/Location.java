package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.readers.DuplicateEntityIDException;
import com.telrelia.drivers.readers.ReaderEntity;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Location within a tree of locations
 */
public class Location implements ReaderEntity {
    private Map<String,Object> attribs;
    private Map<String,Object> attribs_ro;
    private Location parent;
    private ArrayList<Location> children;
    private List<Location> children_ro;
    private String id;
    private boolean did_init;
    
    /************************
     * Location attributes
     *************************/
    public static final String LOCATTRIB_EXCLUDETAGS = "excludedtags";   // list of tag IDs from which this location and children are unobservable
    
    /**
     * Starts empty, so isTagExcluded works before any attributes are set.
     */
    private Set<String> excludedtags = Collections.emptySet();
    
    /**
     * Constructor
     */
    public Location() {
    	// The empty map is immutable; setAttibutes replaces it rather than writing into it.
    	attribs = Collections.emptyMap();
    	attribs_ro = attribs;
    	// children stays null while there are no children; children_ro is always a readable list.
    	children = null;
    	children_ro = Collections.emptyList();
    	did_init = false;
    }
    /**
     * Set parent
     * @param parent - new parent location (null is OK)
     * @throws BadParameterException if parameter is bad (like set would create loop
     */
    public void setParent(Location parent) throws BadParameterException {
    	Location p = parent;
    	// The walk starts at the new parent, so making a location its own parent, or the parent of
    	// one of its ancestors, throws before anything changes.
    	while (p != null) {    	/* Walk chain to check and see if setting would create loop */
    		if (p == this)
    			throw new BadParameterException("Bad parent : causes loop");
    		p = p.parent;
    	}
    	/* Now, remove me from old parent */
    	if ((this.parent != null) && (this.parent.children != null)) {
    		this.parent.children.remove(this);	/* Remove me from old parent's list */
    		// An emptied child list goes back to null so the null-means-none rule holds.
    		if (this.parent.children.isEmpty()) {
    			this.parent.children = null;
    			this.parent.children_ro = Collections.emptyList();
    		}
    	}
    	this.parent = parent;
    	/* Now, set and add to new parent's list */
    	if (parent != null) {
        	if (parent.children == null) {
        		parent.children = new ArrayList<Location>();
            	// The read-only view wraps the live list, so callers see later additions.
            	parent.children_ro = Collections.unmodifiableList(parent.children);
        	}
        	parent.children.add(this);		/* Add to parent's list */
    	}
    }
    /**
     * Get parent location
     * @return parent (null if none)
     */
    public Location getParent() {
    	return parent;
    }
    /**
     * Get location ID (global)
     * @return ID (key into ReaderEntityDirectory
     */
    public String getID() {
    	return id;
    }
    /**
     * Set location ID (global)
     * @param ID
     */
    public void setID(String id) {
    	this.id = id;
    }
    /**
     * Prepare location for use
     * @throws BadParameterException if bad parameter
     * @throws DuplicateEntityIDException if an entity with the same ID already exists
     */
    public void init() throws DuplicateEntityIDException, BadParameterException {
		if (id == null)
			throw new BadParameterException("ID not set");
    	ReaderEntityDirectory.addEntity(this);
    	did_init = true;
    	for (LocationLifecycleListener listen : LocationRuleEngine.getLocationLifecycleListeners()) {
    		listen.locationLifecycleCreate(this);	/* Trigger create event */
    	}
    }
    /**
     * Cleanup location
     */
    public void cleanup() {
    	for (LocationLifecycleListener listen : LocationRuleEngine.getLocationLifecycleListeners()) {
    		listen.locationLifecycleDelete(this);	/* Trigger delete event */
    	}
    	did_init = false;
    	// Children are detached and moved to this location's parent, so the tree stays connected;
    	// with no parent they become roots.
    	ArrayList<Location> clist = children;
    	children = null;
    	children_ro = Collections.emptyList();
    	if (clist != null) {	/* If we have children - step up to parent, if possible */
    		for (Location child : clist) {
    			// Clearing child.parent first keeps setParent from removing the child from the
    			// list being iterated.
    			child.parent = null;	/* Clear old parent */
    			if (parent != null) {	/* If had parent, hand it to child */
    				try {
    					child.setParent(parent);	/* Set new parent - add to list */
    				} catch (BadParameterException bpx) {	/* Shouldn't happen */
    				}
    			}
    		}
    	}
    	try {
    		// Must run after the children are moved, because this.parent is still needed above.
    		setParent(null);	/* Remove myself from parent's child set, if any */
    	} catch (BadParameterException bpx) {
    	}
    	ReaderEntityDirectory.removeEntity(this);
    }
 
    /**
     * Get map of attributes for this location - attribute names are keys
     * @return map - RO
     */
    public Map<String,Object> getAttributes() {
    	return attribs_ro;
    }

    /**
     * Get map of attributes for this location, including attribute inheritance from parents - attribute names are keys
     * @return map - new copy
     */
    public Map<String,Object> getFullAttributes() {
    	Map<String,Object> rslt;
    	if (parent != null) {	/* If we have parent */
    		// Ancestors come first so closer locations override them; for example a parent value
    		// {a=1,b=2} with a child value {b=3} gives {a=1,b=3}.
    		rslt = parent.getFullAttributes();	/* Pick up parent attributes first */
    		rslt.putAll(attribs);	/* Overwrite and extra with mine */
    	}
    	else {
    		rslt = new HashMap<String,Object>(attribs);	/* Get copy of our attributes */
    	}
    	return rslt;
    }
    
    /**
     * Set attributes on location
     * @param attr - map of values
     */
    public void setAttibutes(Map<String,Object> attr) {
    	Map<String,Object> oldattr = attribs;
    	attribs = new HashMap<String,Object>(attr);
    	attribs_ro = Collections.unmodifiableMap(attribs);
    	Object v = attribs.get(LOCATTRIB_EXCLUDETAGS);
    	Object oldv = oldattr.get(LOCATTRIB_EXCLUDETAGS);
    	// This is an identity check, so an equal but new String still goes through the re-parse.
    	if (v != oldv) {
    		Set<String> newexcluded = null;
    		// Only String values are parsed; any other type clears the exclusions. For example
    		// "t1,t2" gives {t1,t2}. An empty string gives a set holding "".
    		if ((v != null) && (v instanceof String)) {
    			String lst[] = ((String)v).split(",");
    			for (String s : lst) {
    				if (newexcluded == null)
    					newexcluded = new HashSet<String>();
    				newexcluded.add(s);
    			}
    		}
    		if (newexcluded == null)
    			newexcluded = Collections.emptySet();
    		Set<String> oldexcluded = excludedtags;
    		excludedtags = newexcluded;
    		if (did_init && (!newexcluded.equals(oldexcluded))) {
    			// chg ends up as the symmetric difference, for example old {a,b} and new {b,c}
    			// give {a,c}: only tags whose exclusion changed.
    			Set<String> chg = new HashSet<String>(oldexcluded);
    			for (String id : newexcluded) {
    				if (chg.contains(id)) {
    					chg.remove(id);
    				}
    				else {
    					chg.add(id);
    				}
    			}
    			if (chg.size() > 0) {
    				LocationRuleEngine eng = LocationRuleEngine.getLocationRuleEngine();
    				/* For changed IDs, see if anybody cares */
    				for (LocationRule r : ReaderEntityDirectory.getLocationRules()) {
    					Location rl = r.getRuleTargetLocation();
    					// Rules targeting this location or any descendant are re-triggered,
    					// because exclusions are inherited by children.
    					if ((rl != null) && rl.isDescendedFrom(this)) {
							for (String tid : chg) {
								Tag t = TagGroup.findTagInAnyGroup(tid);
								if (t != null) {
									eng.triggerRule(t, r);
								}
							}
    					}
    				}
    			}
    		}
    	}
    	// Listeners get the previous map so they can compare old and new values; before init no
    	// event is sent.
    	if (did_init) {
    		for (LocationLifecycleListener listen : LocationRuleEngine.getLocationLifecycleListeners()) {
    			listen.locationLifecycleAttributeChange(this, oldattr);	/* Trigger attribute change event */
    		}
    	}
    }
    /**
     * Get list of children (immediate subordinate) locations
     * @return list
     */
    public List<Location> getChildren() {
    	return children_ro;
    }
    
    /**
     * Get list of all children (or children's children, etc)
     * @return list
     */
    public List<Location> getChildrenRecursive() {
    	List<Location> rslt;
    	if (children != null) {
        	rslt = new ArrayList<Location>();
        	doGetChildrenRecursive(rslt);
    	}
    	else {
    		rslt = Collections.emptyList();
    	}
    	return rslt;
    }
    
    private void doGetChildrenRecursive(List<Location> accum) {
    	if (children == null)
    		return;
    	accum.addAll(children);
    	// Depth-first order: each child comes before its own descendants, after all its siblings
    	// at that level.
    	for (Location child: children) {
    		child.doGetChildrenRecursive(accum);
    	}
    }
    /**
     * Get path string
     * @return path (location IDs with slash (/) separators)
     */
    public String getPath() {
    	if (parent != null) {
    		// A null ID shows up as the text "null" in the path.
    		return parent.getPath() + "/" + id;
    	}
    	else {
    		return id;
    	}
    }
    /**
     * Test to see if tag is excluded from this location based on local excludedtags
     * 	location attribute value, or inherited from parent if not excluded locally
     * @param tagid - tag ID
     * @return true if tag is excluded here or at any ancestor
     */
    public boolean isTagExcluded(String tagid) {
    	boolean rc = false;
        // Checks the local set first, then walks the ancestors; a tag excluded at any ancestor is
        // excluded here.
        if (excludedtags.contains(tagid))
        	rc = true;
        else if (parent != null) {
        	rc = parent.isTagExcluded(tagid);
        }
        return rc;
    }
        
    /**
     * Is this location descended (parent, parent's parent, etc) from a specific location
     * @param loc - location to test
     * @return true if this is (or is child of, or child of child of) loc
     */
    public boolean isDescendedFrom(Location loc) {
    	if (loc == null)
    		return false;   
    	// The location itself counts, so a location is descended from itself.
    	Location me = this;
    	while (me != null) {
    		if (me == loc)
    			return true;
    		me = me.parent;
    	}
    	return false;
    }
}
