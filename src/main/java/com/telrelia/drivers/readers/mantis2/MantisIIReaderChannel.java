package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.readers.DuplicateEntityIDException;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.TagLink;
import com.telrelia.drivers.readers.TagLinkLifecycleListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mantis II reader channel
 */
public class MantisIIReaderChannel implements ReaderChannel {
	private String id;
	private String rel_id;
	private String label;
	private MantisIIReader myreader;
	private HashMap<String, TagLink> our_links;
	private Map<String, TagLink> our_links_ro;
	/**
	 * Allocated lazily on the first listener and released again when the last one is removed.
	 */
	private ArrayList<TagLinkLifecycleListener> listeners;	/* Only allocated when needed */
	private List<TagLinkLifecycleListener> listeners_ro;
	private int ssi_age_out;
	private int cutoff_ssi;
	

    private int bias;
    private boolean valid;
    private int noise_dbm;
    private int evt_per_sec;
	
	private static List<TagLinkLifecycleListener> empty_list = Collections.emptyList();

	/** 
	 * Constructor
	 */
	MantisIIReaderChannel(String c_id, String c_label, MantisIIReader reader) {
		rel_id = c_id;
		label = c_label;
		myreader = reader;
		// The entity ID is derived from the reader ID and the channel ID; for example, reader "r1"
		// with channel "A" gives "r1_channel_A".
		id = reader.getID() + "_channel_" + rel_id;
		our_links = new HashMap<String, TagLink>();
		// A read-only view shares the live map, so callers see changes but cannot modify it.
		our_links_ro = Collections.unmodifiableMap(our_links);
		valid = true;
	}
	/**
	 * Initialize after configuration complete
	 * @throws DuplicateEntityIDException
	 */
	public void init() throws DuplicateEntityIDException {
		ReaderEntityDirectory.addEntity(this);
	}
    /**
     * Cleanup for deletion
     */
	public void cleanup() {
		/* Remove our links */
		ArrayList<MantisIITag> tags = new ArrayList<MantisIITag>();
		// Collects the tags first, because insertTagLink with null may remove links from our_links
		// while it is being iterated.
		for (TagLink tl : our_links.values()) {
			tags.add(((MantisIITagLink)tl).getMantisIITag());
		}
		for (MantisIITag tag : tags) {
			tag.insertTagLink(this, null);
		}
		ReaderEntityDirectory.removeEntity(this);
		// Marked invalid last, after all links are removed and the channel has left the directory.
		valid = false;
	}
	/**
	 * Get entity ID (should be unique)
	 * @return entity ID
	 */
	public String getID() {
		return id;
	}
	/**
	 * Set ID - ignored, since the ID is derived from the reader and channel
	 * @param id - entity ID
	 */
	public void setID(String id) {
	}
	/**
	 * Get channel ID relative to its reader
	 * @return relative channel ID
	 */
	public String getRelativeChannelID() { 
		return rel_id;
	}
	/**
	 * Get channel label
	 * @return
	 */
	public String getChannelLabel() {
		return label;
	}
	/**
	 * Set channel label
	 * @param lab - label
	 */
	public void setChannelLabel(String lab) {
		label = lab;
	}
	/**
	 * Get associated reader
	 */
	public Reader getReader() {
		return myreader;
	}
	/**
	 * Get ageout time for channel
	 * @return ageout time in seconds
	 */
	public int getMissingSSIAgeOutTime() {
		return ssi_age_out;
	}
	/**
	 * Set ageout time for channel
	 * @param ageout - ageout time in seconds
	 */
	void setMissingSSIAgeOutTime(int ageout) {
		ssi_age_out = ageout;
	}

	void addLink(MantisIITagLink tl) {
		// Links are keyed by tag GUID, so a second link for the same tag replaces the first.
		our_links.put(tl.getTag().getTagGUID(), tl);
	}
	void removeLink(MantisIITagLink tl) {
		our_links.remove(tl.getTag().getTagGUID());
	}

	public Map<String, TagLink> getTagLinks() {
		return our_links_ro;
	}
	public int getTagLinkCount() {
		return our_links.size();
	}

	public void addTagLinkListener(TagLinkLifecycleListener listen) {
		if (listeners == null) {
			listeners = new ArrayList<TagLinkLifecycleListener>();
			listeners_ro = Collections.unmodifiableList(listeners);
		}
		listeners.add(listen);
	}
	public void removeTagLinkListener(TagLinkLifecycleListener listen) {
		/* If one defined */
		if (listeners != null) {
			listeners.remove(listen);
			// Dropping to null once the list is empty returns the channel to its unallocated
			// state.
			if (listeners.size() == 0) {
				listeners = null;
				listeners_ro = null;
			}
		}
	}
	/**
	 * Get tag link listeners for channel
	 */
	public List<TagLinkLifecycleListener> getTagLinkListeners() {
		if (listeners == null) {
			// Callers always get a list, never null, even when no listener has been added.
			return empty_list;
		}
		else {
			return listeners_ro;
		}
	}

	@Override
	public String toString() {
		return id;
	}
	/**
	 * Get session factory implementing this connection, if any
	 */
	public SessionFactory getSessionFactory() {
		// Assumes the reader already has a session; if it has none, this call fails rather than
		// returning null.
		return myreader.getReaderSession().getSessionFactory();
	}
	/**
	 * Get SSI cutoff (minimum value for reporting)
	 * @return cutoff value
	 */
	public int getSSICutoff() { 
		return cutoff_ssi; 
	}
	void setSSICutoff(int cutoff) {
		cutoff_ssi = cutoff;
	}

    /**
     * Test if channel is still valid
     * @return true if still valid
     */
	public boolean isValid() { 
		return valid;
	}
    void setChannelBias(int bias) { 
        this.bias = bias;
    }
    public int getChannelBias() { 
        return bias;
    }
    /**
     * Get channel noise level (if reported)
     * @return dBm noise level
     */
    public int getChannelNoiseLevel() {
        return noise_dbm;
    }
    void setChannelNoiseLevel(int noise) {
        noise_dbm = noise;
    }
    /**
     * Get channel events per second (if reported)
     * @return events per second
     */
    public int getChannelEventsPerSec() {
        return evt_per_sec;
    }
    void setChannelEventsPerSec(int eps) {
        evt_per_sec = eps;
    }
}
