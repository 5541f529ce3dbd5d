package com.telrelia.drivers.readers.mantis2;

import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagLink;
import com.telrelia.drivers.readers.TagLinkLifecycleListener;
import com.telrelia.drivers.readers.TagLinkStatusListener;
import com.telrelia.ranger.RangerProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 *  Mantis II Tag Link implementation
 */
public class MantisIITagLink implements TagLink {
    /* Attribute ID values */
    static final String[] TAGLINKATTRIBIDS = {"ssi" };
	private static final int ATTRIB_SSI_INDEX = 0;
    /* Constants */
    public static final int SSI_VALUE_NA = Integer.MIN_VALUE;
    private static final Integer ssi_value_na = Integer.valueOf(SSI_VALUE_NA);
    private static final int TIMEOUT_PERIOD = 1000; // 1 second, in MSEC
    /**
     * Boxed values from -150 to -40 inclusive, 111 entries, are kept so common readings avoid a
     * new allocation.
     */
    private static Integer[] ssi_cache;				// Range is -150 to -40
    private static final int CACHE_MIN = -150;
    private static final int CACHE_MAX = -40;
    
    static {
    	ssi_cache = new Integer[(CACHE_MAX - CACHE_MIN) + 1];
    	for (int i = 0; i < ssi_cache.length; i++) {
    		ssi_cache[i] = Integer.valueOf(CACHE_MIN + i);
    	}
    }
    
    /* Instance data */
    private MantisIITag our_tag;	/* Tag that we are link for */
    private MantisIIReaderChannel our_channel;	/* Channel that is reading us */
    /**
     * The initial value is -40. Only age-out sets it to SSI_VALUE_NA.
     */
    private int ssi;	/* Current ssi - as vendor native and public value, only cleared by age-out */
    private static class ExceptionState {
    	int ageout_cnt;
    }
    /**
     * This set is shared by all links. Each entry counts down the seconds until its link is
     * dropped.
     */
    private static IdentityHashMap<MantisIITagLink,ExceptionState> link_exceptions =
    	new IdentityHashMap<MantisIITagLink,ExceptionState>();
    /* Our age-out handler - manages our exception timers */
    private static class OurAgeOutHandler implements Runnable {
    	SessionFactory factory;
		@Override
		public void run() {
			handleAgeOut(factory);
		}
    }
    private static OurAgeOutHandler age_handler = new OurAgeOutHandler();
    
    MantisIITagLink(MantisIITag tag, MantisIIReaderChannel channel) {
        our_tag = tag;
        our_channel = channel;
        // The channel registers the link at construction, and cleanup() unregisters it.
        our_channel.addLink(this);
        ssi = -40;	// Pretty good signal level
    }

    public void cleanup() {
    	// The link is removed from the age-out set first, so a later timer tick cannot touch a
    	// link that has been cleaned up.
    	stopLinkAgeOut();
        our_channel.removeLink(this);
        our_tag = null;
        our_channel = null;
    }
    
    public Tag getTag() {
        return our_tag;
    }
    /**
     * Get MantisII tag that we are local link for
     * @return tag
     */
    public MantisIITag getMantisIITag() {
    	return our_tag;
    }
    public ReaderChannel getChannel() { return our_channel; }
    
    /**
     * Read current tag link attributes for a given range.  The overhead for this call can be
     * significant due to copying and synchronization, so it should be used only for
     * infrequent, low overhead access.
     * @param val - array receiving values (index N -> val[N-start])
     * @param start - starting index (0 to (count-1) for first attribute
     * @param count - number of attributes to read
     * @return count (out of range attributes are returned as null)
     */
    public int readTagLinkAttributes(Object[] val, int start, int count) {
        int i = start;
        for (int j = 0; j < count; j++) {
            if (i == ATTRIB_SSI_INDEX) {	/* SSI? */
                val[j] = getCachedSSI();
            }
            else {
                val[j] = null;
            }
            i++;
        }
        return count;
    }
   /**
    * Get tag link attribute for given index
    * 
    * @param index - index of attribute
    * @return value for attribute, or null if no such attribute
    */
    public Object readTagLinkAttribute(int index) { 
        if (index == ATTRIB_SSI_INDEX)
        	return getCachedSSI();
        else
        	return null;
    }
    public Object readTagLinkAttribute(String id) { 
        if (id.equals("ssi"))
        	return getCachedSSI();
        else
        	return null;
    }
    
    
    /**
     * Get map of tag link attributes - map from attribute ID -> attribute value
     * @return map of attributes, keyed by attribute id
     */
    public Map<String,Object> getTagLinkAttributes() {
    	return Collections.singletonMap(TAGLINKATTRIBIDS[ATTRIB_SSI_INDEX], getCachedSSI());
    }
    /**
     * Set SSI value to report for actual received SSI value;  used internally by driver
     * @param newssi - current SSI value
     * @return true if updated, false if unchanged
     */
    public boolean setSSI(int newssi) {
    	boolean change = false;
        /* SSI changed? */
        if (ssi != newssi) {
            ssi = newssi;
            change = true;
        }
        return change;
    }
    public boolean reportSSI(int newssi) {
    	// A missing SSI does not drop the link right away. It starts a countdown, and the current
    	// SSI is kept until the countdown expires.
    	if (newssi == SSI_VALUE_NA) {
    		startLinkAgeOut(our_channel.getMissingSSIAgeOutTime());
    		return false;
    	}
    	// A valid reading cancels any pending age-out.
    	stopLinkAgeOut();
    	return setSSI(newssi);
    }
    /* Check cache for boxed Integer for SSI value */
    private Integer getCachedSSI() {
    	if ((ssi >= CACHE_MIN) && (ssi <= CACHE_MAX))
    		return ssi_cache[ssi - CACHE_MIN];
    	else if (ssi == SSI_VALUE_NA)
    		return ssi_value_na;
    	else
    		return Integer.valueOf(ssi);
    }
    /**
     * Get current SSI value of link (in dBm) (returns SSI_VALUE_NA if tag link lost)
     */
    public int getSSI() { 
    	return ssi;
    }
    
    /**
     * Test if link is lost (no good SSI reported)
     * @return true if lost
     */
    public boolean isLinkLost() {
    	return (ssi == SSI_VALUE_NA);
    }
    
    /**
     * Get count of supported tag link attributes
     * @return count
     */
    public int getTagLinkAttributeCount() { return TAGLINKATTRIBIDS.length; }
    /**
     * Report that attributes were updated for us
     */
    void reportTagLinkAttributeChange() {
    	for (TagLinkLifecycleListener lsnr : our_channel.getTagLinkListeners()) {
    		if (lsnr instanceof TagLinkStatusListener) {
    			((TagLinkStatusListener)lsnr).tagLinkStatusAttributeChange(this);
    		}
    	}
    }
    
    /* Handle age out of non-reporting channels */
    private static void handleAgeOut(SessionFactory factory) {
    	ArrayList<MantisIITagLink> tosslist = null;
    	for (Map.Entry<MantisIITagLink, ExceptionState> rec : link_exceptions.entrySet()) {
    		ExceptionState es = rec.getValue();
    		// Each tick is TIMEOUT_PERIOD, which is 1 second, so a count of 5 expires after about
    		// 5 ticks.
    		es.ageout_cnt--;
    		if (es.ageout_cnt <= 0) {
    			if (tosslist == null) tosslist = new ArrayList<MantisIITagLink>();
    			tosslist.add(rec.getKey());
    		}
    	}
    	if (tosslist != null) {
    		// Expired links are collected first and removed after the loop. Removal calls
    		// cleanup(), which changes link_exceptions, and doing that during iteration would
    		// break the loop.
    		for (MantisIITagLink tl : tosslist) {
    			tl.setSSI(SSI_VALUE_NA);	/* Timed out, no good SSI readings */
    			tl.our_tag.insertTagLink(tl.our_channel, null);
    		}
    	}
    	// The timer reschedules itself only while entries remain. startLinkAgeOut restarts it when
    	// the set is empty.
    	if (link_exceptions.isEmpty() == false) {	/* If still entries */
    		RangerProcessor.addDelayedAction(age_handler, TIMEOUT_PERIOD);
    	}
    }
    /* Start link age out */
    void startLinkAgeOut(int t_o) {
    	ExceptionState es = link_exceptions.get(this);
		if (es == null) {	/* New entry */
			es = new ExceptionState();
			es.ageout_cnt = t_o;
			// Only one timer is scheduled at a time. It is started only when the first entry is
			// added.
			if (link_exceptions.isEmpty()) {	/* Queue is empty - set us up */
				age_handler.factory = our_channel.getSessionFactory();
				RangerProcessor.addDelayedAction(age_handler, TIMEOUT_PERIOD); /* Queue up call */
			}
			link_exceptions.put(this, es);
		}
		else if (es.ageout_cnt > t_o){	/* Decrease ageout time, if needed */
			es.ageout_cnt = t_o;
		}
    }
    
    /* Stop age out */
    void stopLinkAgeOut() {
    	link_exceptions.remove(this);
    }
}
