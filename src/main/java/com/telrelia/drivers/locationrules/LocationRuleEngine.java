/*
 * Turns tag events into delayed, per-tag location evaluations and writes the results back into tag
 * attributes. Rule triggers by reader channel, tag ID or tag attribute, the global tag listener
 * and the expected-location setters all call triggerRule or triggerRules. Those calls put at most
 * one TagUpdate per tag GUID into a FIFO queue, stamped for ten ticks ahead. A self-rescheduling
 * action advances the tick and drains every due update. For each one it re-scores the queued
 * rules, picks the best non-GPS rule and the best GPS rule, and writes confidence, zone and GPS
 * attributes, holding the zone back for the tag group's update delay. init must run after a
 * session factory is set and before any of this happens.
 */
package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.SessionFactory;
import com.telrelia.drivers.readers.AbstractTagType;
import com.telrelia.drivers.readers.GPS;
import com.telrelia.drivers.readers.GPSData;
import com.telrelia.drivers.readers.Reader;
import com.telrelia.drivers.readers.ReaderChannel;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagAndLinkStatusListener;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.drivers.readers.TagLink;
import com.telrelia.drivers.readers.TagLinkStatusListener;
import com.telrelia.drivers.readers.TagStatusListener;
import com.telrelia.drivers.readers.TagType;
import com.telrelia.ranger.RangerProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Location rule engine - listens for events that require rule-engine processing (e.g. reader messages,
 * GPS data availability, or rule modification), and sees that corresponding tag values are updated
 */
public class LocationRuleEngine {
    /**
     * Set through setSessionFactory; init refuses to start while this is null.
     */
    private SessionFactory sf;
    
    /**
     * Static and shared by every caller; the add, remove and get methods at the end of the class
     * are its only users shown here.
     */
    private static ArrayList<LocationLifecycleListener> location_listeners = new ArrayList<LocationLifecycleListener>();
    
    /**
     * Passed to RangerProcessor.addDelayedAction as the interval between session actions; each run
     * of the action is one tick.
     */
    private static final int TIME_DELAY_INCREMENT = 100; // Increments of .1 second
    /**
     * The number of ticks between a trigger and its evaluation, and between passes of a delayed
     * zone change.
     */
    private static final int TIME_DELAY_COUNT = 10; // 10 * .1 seconds max
    /**
     * 10 × 100 = 1000, the same span as TIME_DELAY_COUNT ticks of TIME_DELAY_INCREMENT each.
     */
    public static final int TRIGGER_DELAY = (TIME_DELAY_COUNT * TIME_DELAY_INCREMENT); // Max delay
    
    /**
     * Pending evaluations in FIFO order. Every enqueue stamps current_tick + TIME_DELAY_COUNT and
     * current_tick only grows, so target ticks never decrease from head to tail, and the drain
     * loop can stop at the first entry that is not yet due.
     */
    private LinkedList<TagUpdate> update_queues;
    /**
     * GUID to the queued TagUpdate, so repeated triggers for one tag merge their rules into a
     * single entry; an entry stays in this map exactly while its update is in update_queues.
     */
    private HashMap<String, TagUpdate> updatesbytag;
    /**
     * Incremented once per session action; the clock for every target_tick.
     */
    private int current_tick;

    /**
     * Set by init before the first SessionAct is made; SessionAct stops rescheduling itself once
     * this is false.
     */
    private boolean is_active = false;

    /**
     * Keyed by attribute ID, one shared TagAttribListener per attribute; created lazily on the
     * first attribute trigger.
     */
    private HashMap<String, TagAttribListener> tag_attrib_listeners; // By attribute

    // Tags with expected locations
    private HashMap<String, List<String>> exp_tag_loc;
    // Location delta used to form confidence bump for tag expected location
    private static final double EXP_LOC_BUMP_DEFAULT = 0.0000001;
    /**
     * Added to a rule's confidence during best-fit selection when the rule's target location or
     * one of its ancestors is in the tag's expected list; a value of zero or below turns that
     * boost off.
     */
    private double exp_loc_bump = EXP_LOC_BUMP_DEFAULT;
    
    /**
     * Tolerance for treating two confidences as equal. It is ten times smaller than the default
     * bump, so a bumped rule still beats an otherwise equal one.
     */
    private static final double SMALL_DIFF = 0.00000001;
    
    /**
     * Tag type ID to attribute indexes ordered by the CACHE_ constants; filled once per type by
     * getCachedTTIdx.
     */
    private HashMap<String, int[]> indx_cache = new HashMap<String, int[]>();

    /**
     * Slot positions shared by the cached index arrays and the value arrays written by
     * handleSessionAction and the sub-tag copies.
     */
    private static final int CACHE_CONF = 0;
    private static final int CACHE_GPSID = 1;
    private static final int CACHE_LASTGPSID = 2;
    private static final int CACHE_LASTGPSTS = 3;
    /**
     * The zone must stay the highest slot: while a change is being delayed, only the first
     * CACHE_ZONE slots are written, which leaves the zone untouched.
     */
    private static final int CACHE_ZONE = 4;
    private static final int CACHE_LEN = 5;

    /**
     * Boxed form of NOMATCH, so it can be compared with equals against the Double values stored in
     * confidence maps.
     */
    private static final Double NoMatchConf = LocationRule.NOMATCH;
    
    private static LocationRuleEngine engine;
    
    /**
     * One pending evaluation for a tag: the rules to re-score, when it is due, and the countdown
     * of a delayed zone change.
     */
    private static class TagUpdate {
        Tag tag;
        HashSet<LocationRule> rules;
        /**
         * Tick at or after which handleSessionAction processes this update.
         */
        int target_tick;
        /**
         * Passes left before pend_change is written to the zone; zero means no delay is running.
         */
        int change_cnt;
        /**
         * Zone ID chosen by the latest evaluation, applied to the tag when change_cnt reaches
         * zero.
         */
        String pend_change;
    }
    
    /**
     * Schedules itself on construction and again after each run, so one instance drives the
     * engine's tick for as long as is_active holds.
     */
    private class SessionAct implements Runnable {
        public SessionAct() {
            RangerProcessor.addDelayedAction(this, TIME_DELAY_INCREMENT);
        }
        public void run() {
            // Leaving here without rescheduling ends the periodic loop for good.
            if (!is_active)
                return;

            handleSessionAction();
            RangerProcessor.addDelayedAction(this, TIME_DELAY_INCREMENT); // Again
        }
    }
    
    /**
     * Per-rule watcher of one reader channel; any tag link added, removed or changed on that
     * channel re-queues the tag for the rule.
     */
    private class TagLinkListener implements TagLinkStatusListener, RuleTrigger {
        private LocationRule rule;
        private ReaderChannel channel;
        
        public TagLinkListener() {
        }

        // Do nothing - not an interesting event to track
        public void tagStatusTriggeredMsg(Tag tag, String cmd, String[] attrids, Object[] attrvals) {
        }
        
        public void tagLinkStatusAttributeChange(TagLink taglink) {
            // The channel passed in at registration owns the link, so only the rule is needed
            // here.
            triggerRule(taglink.getTag(), rule);
        }
        
        public void tagLinkAdded(Tag tag, TagLink taglink) {
            triggerRule(tag, rule);
        }
        
        public void tagLinkRemoved(Tag tag, TagLink taglink) {
            triggerRule(tag, rule);
        }
        /**
         * After detaching, queues every tag still linked to the channel, so that confidences this
         * rule gave those tags get re-scored.
         */
        public void unregisterRuleTrigger(LocationRule rule) {
            channel.removeTagLinkListener(this);
            // Copies the links first, so the loop does not walk the channel's own map while
            // triggers run.
            List<TagLink> tags = new ArrayList<TagLink>(channel.getTagLinks().values());
            for (TagLink tagl : tags) {
                triggerRule(tagl.getTag(), rule);
            }
        }
    }
    
    /**
     * Trigger handle that records the rule under each watched tag ID in rules_by_tagid;
     * TagIDListener then reads that index when those tags change.
     */
    private class TagIDLinkListener implements RuleTrigger {
        private List<String> tagids;
        
        /**
         * Registers as a side effect of construction; the same rule listed twice for one ID would
         * be added to that ID's list twice.
         */
        public TagIDLinkListener(Set<String> tags, LocationRule rule) {
            tagids = new ArrayList<String>(tags);
            
            for (String tagid : tagids) {
                List<LocationRule> lst = rules_by_tagid.get(tagid);
                if (lst == null) {
                    lst = new ArrayList<LocationRule>();
                    rules_by_tagid.put(tagid, lst);
                }
                lst.add(rule);
            }
        }
        /**
         * Removes the rule from each ID's list and drops lists that become empty, so
         * rules_by_tagid holds no empty entries.
         */
        public void unregisterRuleTrigger(LocationRule rule) {
            for (String tagid : tagids) {
                List<LocationRule> lst = rules_by_tagid.get(tagid);
                if (lst != null) {
                    lst.remove(rule);
                    if (lst.size() == 0) {
                        rules_by_tagid.remove(tagid);
                    }
                }
            }
        }
    }
    /**
     * Shared trigger for every rule that watches one attribute ID; holds one TagTypeAttribListener
     * per tag type that has the attribute.
     */
    private class TagAttribListener implements RuleTrigger {
        private ArrayList<TagTypeAttribListener> listeners;
        private Set<LocationRule> rules;
        private String attribid;
        
        TagAttribListener(String aid) {
            rules = new HashSet<LocationRule>();
            listeners = new ArrayList<TagTypeAttribListener>();
            attribid = aid;
        }
        
        public void unregisterRuleTrigger(LocationRule rule) {
            rules.remove(rule);
            // Per-type listeners stay in place while any rule still watches this attribute.
            if (rules.size() > 0) { // Rules still left?
                return;
            }
            /* All are gone - clean up */
            tag_attrib_listeners.remove(attribid);
            /* Remove global listeners */
            for (TagTypeAttribListener ttal : listeners) {
                // Detaches from each tag type, so attribute changes no longer reach triggerRules
                // once the last rule is gone.
                ttal.tagtype.removeTagLifecycleListener(ttal);
            }
            listeners.clear();
        }
    }
    
    /**
     * Reverse index from tag GUID to the rules triggered by that tag ID; written by
     * TagIDLinkListener and read by TagIDListener.
     */
    private HashMap<String, List<LocationRule>> rules_by_tagid = new HashMap<String, List<LocationRule>>();
    /**
     * Registered globally by init, so it sees lifecycle and link events for tags of every type.
     */
    private TagIDListener our_listener = new TagIDListener();
    
    /**
     * Watches one attribute index on one tag type and re-queues the tag with every rule of the
     * shared TagAttribListener.
     */
    private class TagTypeAttribListener implements TagStatusListener {
        int attrib_idx;
        private TagAttribListener tagattriblistener;
        TagType tagtype;
        
        TagTypeAttribListener(TagType tt, int a_idx, TagAttribListener tal) {
            tagtype = tt;
            attrib_idx = a_idx;
            tagattriblistener = tal;
        }
        // Do nothing - not an interesting event to track
        public void tagStatusTriggeredMsg(Tag tag, String cmd, String[] attrids, Object[] attrvals) {
        }
        
        // For attribute change, check if the one we're watching changes
        public void tagStatusAttributeChange(Tag tag, Object[] oldval) {
            Object v = tag.readTagAttribute(attrib_idx);
            // A change here means the current value is not the identical object held in the
            // old-value array at the same index.
            if (v == oldval[attrib_idx]) // Not change in our value?
                return;
            triggerRules(tag, tagattriblistener.rules);
        }
        
        public void tagStatusLinkAdded(Tag tag, TagLink taglink) {
        }
        public void tagStatusLinkRemoved(Tag tag, TagLink taglink) {
            triggerRules(tag, tagattriblistener.rules);
        }
        
        public void tagLifecycleCreate(Tag tag, String cause) {
            triggerRules(tag, tagattriblistener.rules);
        }
        
        public void tagLifecycleDelete(Tag tag) {
            // Only the deletion of a tag drops its pending evaluation; the other events in this
            // listener queue one.
            removeQueuedUpdate(tag);
        }
    }
    /**
     * Drop a deleted tag's queued update: a deleted tag must not stay queued, or it would keep a
     * stale entry under its GUID, and a tag made again under the same GUID gets an entry of its own
     */
    private void removeQueuedUpdate(Tag tag) {
        // Both structures have to be updated together; otherwise the drain loop would process an
        // update whose GUID is no longer mapped.
        TagUpdate tu = updatesbytag.remove(tag.getTagGUID());
        if (tu != null)
            update_queues.remove(tu);
    }
    /**
     * Global listener. Link and lifecycle events re-queue the tag with the rules indexed under its
     * GUID, and newly created tags are always queued.
     */
    private class TagIDListener implements TagAndLinkStatusListener {
        public void tagStatusAttributeChange(Tag tag, Object[] oldval) {
        }
        
        public void tagStatusTriggeredMsg(Tag tag, String cmd, String[] attrids, Object[] attrvals) {
        }
        
        public void tagStatusLinkAdded(Tag tag, TagLink taglink) {
            // Only tags named by a tag-ID trigger are queued on link-added events; other tags are
            // reached through channel or attribute triggers.
            List<LocationRule> lst = rules_by_tagid.get(tag.getTagGUID());
            if (lst != null) {
                for (LocationRule rule : lst) {
                    triggerRule(tag, rule);
                }
            }
        }
        public void tagStatusLinkRemoved(Tag tag, TagLink taglink) {
            List<LocationRule> lst = rules_by_tagid.get(tag.getTagGUID());
            if (lst != null) {
                for (LocationRule rule : lst) {
                    triggerRule(tag, rule);
                }
                /* If last tag link, reset time out if we have last GPS TS */
                if (tag.getTagLinkCount() == 0) {
                    // With no links left, a tag that still holds a GPS ID is detached from it: the
                    // GPS ID is cleared and the last-GPS timestamp is recorded.
                    int[] idx = getCachedTTIdx(tag.getTagType());
                    String gpsid = (String)tag.readTagAttribute(idx[CACHE_GPSID]);
                    if ((gpsid != null) && (gpsid.equals("") == false)) { // If we have a GPS ID
                        GPS gps = ReaderEntityDirectory.findGPS(gpsid);
                        GPSData data = null;
                        if (gps != null) {
                            data = gps.getLastGPSDataForTag(tag.getTagGUID());
                        }
                        // The timestamp comes from the GPS's last data for this tag when there is
                        // any.
                        long ts = 0;
                        if (data != null) {
                            ts = data.getTimestamp();
                        }
                        // Without usable data, it falls back to now minus the reader's tag
                        // timeout; a 30-second timeout gives now − 30000 ms, and with no reader it
                        // is plain now.
                        if (ts <= 0) {
                            Reader rdr = null;
                            if (gps != null) {
                                rdr = gps.getReader();
                            }
                            ts = System.currentTimeMillis();
                            if (rdr != null) {
                                ts = ts - (1000 * rdr.getTagTimeout());
                            }
                        }
                        // Writes two attributes, the GPS ID slot and the last-timestamp slot, in
                        // one call.
                        tag.updateTagAttributes(new int[] { idx[CACHE_GPSID], idx[CACHE_LASTGPSTS]}, new Object[] { "", ts }, 2);
                    }
                }
            }
        }
        
        public void tagLifecycleCreate(Tag tag, String cause) {
            // A new tag is queued even when no tag-ID rule names it; an update with no rules still
            // reaches the default-flag check and gets its zone and GPS ID written.
            boolean did_trigger = false;
            List<LocationRule> lst = rules_by_tagid.get(tag.getTagGUID());
            if (lst != null) {
                for (LocationRule rule : lst) {
                    triggerRule(tag, rule);
                    did_trigger = true;
                }
            }
            if (!did_trigger) {
                triggerRule(tag, null);
            }
            /* If we have a parent, trigger off parent too */
            Tag ptag = tag.getParentTag();
            // The parent is re-queued as well, so it is evaluated again now that this sub-tag has
            // been created.
            if (ptag != null) {
                triggerRule(ptag, null);
            }
        }
        
        public void tagLifecycleDelete(Tag tag) {
            List<LocationRule> lst = rules_by_tagid.get(tag.getTagGUID());
            if (lst != null) {
                for (LocationRule rule : lst) {
                    triggerRule(tag, rule);
                }
            }
            // The rule triggers above may have just queued this tag; removing its update
            // afterwards means the deleted tag is not evaluated.
            removeQueuedUpdate(tag);
        }
        /**
         * Link attribute changes, for example signal data, re-score the tag-ID rules of the linked
         * tag.
         */
        public void tagLinkStatusAttributeChange(TagLink taglink) {
            Tag tag = taglink.getTag();
            List<LocationRule> lst = rules_by_tagid.get(tag.getTagGUID());
            if (lst != null) {
                for (LocationRule rule : lst) {
                    triggerRule(tag, rule);
                }
            }
        }
    }
    
    /**
     * Get singleton for location rule engine
     * @return location engine
     */
    public static LocationRuleEngine getLocationRuleEngine() {
        // Created lazily on first call; the instance does nothing until setSessionFactory and init
        // have been called.
        if (engine == null) {
            engine = new LocationRuleEngine();
        }
        return engine;
    }

    /**
     * The rule-trigger index and listener are field initializers; tag_attrib_listeners is left
     * null until the first attribute trigger.
     */
    private LocationRuleEngine() {    
        update_queues = new LinkedList<TagUpdate>();
        updatesbytag = new HashMap<String, TagUpdate>();
        current_tick = 0;
        exp_tag_loc = new HashMap<String, List<String>>();
    }

    /**
     * Set session factory
     * @param fact - session factory to use
     */
    public void setSessionFactory(SessionFactory fact) {
        sf = fact;
    }
    /**
     * Get session factory for engine
     * @return session factory
     */
    public SessionFactory getSessionFactory() {
        return sf;
    }
    /**
     * Initialize engine
     */
    public void init() throws BadParameterException {
        // Order matters: attributes are registered on each tag type present now, before the loop
        // starts and before the global listener can queue tags that would read them.
        if (sf == null) {
            throw new BadParameterException("Missing session factory");
        }
        // The five attributes match the CACHE_ slots; types added to the directory after this call
        // are not registered here.
        for (TagType tt : ReaderEntityDirectory.getTagTypes()) {
            tt.registerTagAttribute("locationzone", "", "Location Zone ID");
            tt.registerTagAttribute("gpsid", "", "Matching GPS ID");
            tt.registerTagAttribute("lastgpsid", "", "Last GPS ID");
            tt.registerTagAttribute("lastgpsts", AbstractTagType.NULL_DEFAULT_LONG, "Last GPS Timestamp");
            tt.registerTagAttribute("confidencebyrule", LocationRuleFactory.CONFIDENCE_BY_RULE_DEFAULT, "Location Rule Confidence");
        }
        // Must be true before the SessionAct is made, or its first run would return without
        // rescheduling.
        is_active = true;
        new SessionAct();
        AbstractTagType.addGlobalTagLifecycleListener(our_listener);
    }
    
    /**
     * Looks up the five attribute indexes once per tag type ID and reuses the array. Callers index
     * it with the CACHE_ constants and pass it straight to updateTagAttributes.
     */
    private int[] getCachedTTIdx(TagType tt) {
        int[] ttidx = indx_cache.get(tt.getID());
        if (ttidx == null) {
            ttidx = new int[CACHE_LEN];
            ttidx[CACHE_CONF] = tt.getTagAttributeIndex("confidencebyrule");
            ttidx[CACHE_ZONE] = tt.getTagAttributeIndex("locationzone");
            ttidx[CACHE_GPSID] = tt.getTagAttributeIndex("gpsid");
            ttidx[CACHE_LASTGPSID] = tt.getTagAttributeIndex("lastgpsid");
            ttidx[CACHE_LASTGPSTS] = tt.getTagAttributeIndex("lastgpsts");
            indx_cache.put(tt.getID(), ttidx);
        }
        return ttidx;
    }
    /* Handle throttled session action - process Tag location rule evaluations */
    private void handleSessionAction() {
        TagUpdate update;
        // Every queued update was stamped current_tick + TIME_DELAY_COUNT, so one added on this
        // tick becomes due ten runs later.
        current_tick++;
        do {
            // Peek first, so an entry that is not due stays at the head and ends the loop.
            update = update_queues.peek();
            if (update != null) {
                // Because target ticks never decrease along the queue, nothing behind a non-due
                // head can be due either.
                if (update.target_tick > current_tick) {
                    update = null;  // Still not ready
                }
                else {
                    update = update_queues.poll();
                    // Unmapping before evaluation means triggers raised during this pass start a
                    // fresh TagUpdate instead of changing the one in hand.
                    updatesbytag.remove(update.tag.getTagGUID());
                    // In a do-while, continue jumps to the loop test; update still holds the
                    // polled entry, so draining goes on with the next one.
                    if (update.tag.isValid() == false) 
                        continue;
                    /* If our tag has a parent, sync ourselves with the parent */
                    if (update.tag.getParentTag() != null) {
                        // Sub-tags are never scored on their own; they copy the parent's five
                        // location attributes.
                        updateSubTag(update.tag);
                        continue;
                    }
                    /* Get cached tag type index array */
                    int[] cached_idx = getCachedTTIdx(update.tag.getTagType());

                    int conf_idx = cached_idx[CACHE_CONF];
                    boolean change = false;
                    /* Get current confidence map */
                    Map<LocationRule, Double> conf = null;
                    Object val = update.tag.readTagAttribute(conf_idx);
                    // A tag type that never got the confidence attribute reads null here and is
                    // skipped.
                    if (val == null)
                        continue;

                    // The stored map is treated as read-only; any change is made on a copy held in
                    // conf, and that copy is written back as a new value.
                    @SuppressWarnings("unchecked")
                    Map<LocationRule, Double> oldconf = (Map<LocationRule, Double>)val;
                    
                    // Rules whose confidence rose or changed in this pass; when confidences are
                    // near-equal, these win the best-fit tie.
                    HashSet<LocationRule> upd_set = null;

                    /* Loop through all rules looking for confidence changes */
                    for (LocationRule rule : update.rules) {
                        // Rules missing from the map are treated as NOMATCH, so a first positive
                        // match always counts as a change.
                        Double oldval = oldconf.get(rule);
                        if (oldval == null)
                            oldval = NoMatchConf;
                        // First check if criteria for checking rule are matched
                        double matchconf = LocationRule.NOMATCH;
                        // A disabled rule scores NOMATCH and so drops out of the map.
                        if (rule.getRuleEnabled()) {		
                            matchconf = rule.evaluateRuleForTag(update.tag,oldval);
                        }
                        /* Check if tag is on exclusion list */
                        if (matchconf > LocationRule.NOMATCH) {
                        	// An excluded tag cannot match the location, whatever score the rule
                        	// gave.
                        	if (rule.getRuleTargetLocation()!=null && rule.getRuleTargetLocation().isTagExcluded(update.tag.getTagGUID())) {
                        		matchconf=LocationRule.NOMATCH;
                        	}
                        }
                        // Dropping to no match is a change only if the rule had an entry; NOMATCH
                        // to NOMATCH changes nothing.
                        if (matchconf <= LocationRule.NOMATCH) { // No-go only if old value was non-zero
                            if (oldval.equals(NoMatchConf) == false) {
                                if (conf == null) {
                                    conf = new HashMap<LocationRule, Double>(oldconf);
                                }
                                conf.remove(rule);
                                change = true;  // Flag position change if zeroed confidence
                            }
                        }
                        else if (Math.abs(oldval.doubleValue() - matchconf) > SMALL_DIFF) {
                            // Shifts no larger than SMALL_DIFF, such as 0.5 to 0.500000005, are
                            // ignored, so noise does not count as a location change.
                            if (conf == null) {
                                conf = new HashMap<LocationRule, Double>(oldconf);
                            }
                            conf.put(rule, matchconf);
                            change = true;
                            if (upd_set == null) upd_set = new HashSet<LocationRule>();
                            upd_set.add(rule);  // Note rule was updated
                        }
                    }
                    if (!change) {
                        // A zone or GPS ID still holding its default forces one write, so a tag
                        // with no matches gets real empty values.
                        if (update.tag.isDefaultFlagged(cached_idx[CACHE_ZONE]) || update.tag.isDefaultFlagged(cached_idx[CACHE_GPSID])) {
                            change = true;
                        }
                    }

                    /* If we had a change, see if we're the best fit */
                    if (change) {
                        // Starting below any stored confidence makes the first entry of each kind
                        // the initial best.
                        double best = -1.0;
                        double bestgps = -1.0;
                        LocationRule bestrule = null;
                        GPSRule bestgpsrule = null;
                        List<String> exp = null;
                        // A bump of zero or less, or an empty expected list, turns the
                        // expected-location boost off for this tag.
                        if (exp_loc_bump > 0.0) {
                            exp = exp_tag_loc.get(update.tag.getTagGUID());
                            if ((exp != null) && (exp.size() == 0))
                                exp = null;
                        }
                        // The comment above covers the case where conf is null here.
                        if (conf == null) { // If no locations match, set to empty to pick defaults
                            conf = Collections.emptyMap();
                        }
                        for (Map.Entry<LocationRule, Double> row : conf.entrySet()) {
                            double v = row.getValue().doubleValue();
                            LocationRule rule = row.getKey();
                            if (exp != null) {  // If we have expected locations, up the confidence for matches
                                Location l = rule.getRuleTargetLocation();
                                // Walks up the target location's parents and adds the bump at most
                                // once, at the first ID found in the list. Two rules at 0.8 become
                                // 0.8 and 0.8000001 when only one targets an expected location or
                                // a child of one, and the bumped one wins.
                                while (l != null) {
                                    if (exp.contains(l.getID())) {
                                        v += exp_loc_bump;
                                        l = null;
                                    }
                                    else
                                        l = l.getParent();
                                }
                            }
                            // GPS rules compete only with each other and non-GPS rules only with
                            // each other, so a tag can get a zone and a GPS ID at the same time.
                            if (rule instanceof GPSRule) {
                                if (v > bestgps) {
                                    bestgpsrule = (GPSRule)row.getKey();
                                    bestgps = v;
                                }
                                else if (Math.abs(v-bestgps) < SMALL_DIFF) { // Near-match 
                                    // On a near-tie, a rule re-scored upward in this pass takes
                                    // over; otherwise the earlier entry in map order keeps the
                                    // lead.
                                    if ((upd_set != null) && upd_set.contains(rule)) { // And rule was updated
                                        bestgpsrule = (GPSRule)rule;
                                    }
                                }
                            }
                            else {
                                if (v > best) {
                                    bestrule = rule;
                                    best = v;
                                }
                                else if (Math.abs(v - best) < SMALL_DIFF) { // Near-match?
                                    if ((upd_set != null) && upd_set.contains(rule)) { // And rule was updated
                                        bestrule = rule;
                                    }
                                }
                            }
                        }
                        /* If we're default value, rule target is "" */
                        String newloc = "";
                        Location new_loc = null;
                        // With no non-GPS rule in conf, the zone stays the empty string and
                        // new_loc stays null for the feedback calls below.
                        if (bestrule != null) {
                            new_loc = bestrule.getRuleTargetLocation();
                            newloc = new_loc.getID();
                        }
                        /* If we're default value, targetGPS is "" */
                        GPS new_gps = null;
                        String newgps = "";
                        if (bestgpsrule != null) {
                            new_gps = bestgpsrule.getRuleTargetGPS();
                            newgps = new_gps.getID();
                        }
                        /* Loop through map report to all rules that take results */
                        Map<LocationRule, Double> conf2 = conf;
                        // conf is reused as a copy-on-write slot: it stays null unless feedback
                        // changes a confidence, and then conf2 is used again.
                        conf = null;
                        for (Map.Entry<LocationRule, Double> row : conf2.entrySet()) {
                            LocationRule r = row.getKey();
                            // Feedback rules see the chosen location and may lower, raise or drop
                            // their own confidence; the zone picked above stays the same.
                            if (r instanceof LocationRuleWithResultFeedback) {
                                Double nc = row.getValue();
                                double c = ((LocationRuleWithResultFeedback)r).reportLocationResult(update.tag, new_loc, nc);
                                if (c <= LocationRule.NOMATCH) {
                                    if (conf == null) {
                                        conf = new HashMap<LocationRule, Double>(conf2);
                                    }
                                    conf.remove(r);
                                }
                                else if (Math.abs(c - nc.doubleValue()) > SMALL_DIFF) {
                                    if (conf == null) {
                                        conf = new HashMap<LocationRule, Double>(conf2);
                                    }
                                    conf.put(r, Double.valueOf(c));
                                }
                            }
                        }
                        // With no feedback changes, the map written to the tag is the same one
                        // used to pick the best fit.
                        if (conf == null) {
                            conf = conf2;
                        }
                        /* If we're supposed to have a delay, schedule it if we don't have one queued */
                        if (update.change_cnt == 0) {
                            // A delay starts only when the zone already has a non-default value.
                            // The first placement of a tag writes its zone at once, while later
                            // moves wait for the group's delay.
                            if (update.tag.isDefaultFlagged(cached_idx[CACHE_ZONE]) == false) {
                                // Example with a delay of 3: this pass sets 3 and holds the zone
                                // back; three later passes with no change count 2, 1, 0, and the
                                // zone is written at 0.
                                update.change_cnt = update.tag.getTagGroup().getLocationUpdateDelay();
                            }
                        }
                        else {
                            update.change_cnt--;  // Count down pending delay
                        }
                        // Remembered on every change, so the value written when the countdown ends
                        // is the latest choice, not the first.
                        update.pend_change = newloc; /* Set pending change name */

                        // Values sit in the CACHE_ order of cached_idx, so passing a count of
                        // CACHE_ZONE writes every slot except the zone.
                        Object[] newvals = new Object[CACHE_LEN];
                        newvals[CACHE_CONF] = conf;
                        newvals[CACHE_ZONE] = newloc;
                        newvals[CACHE_GPSID] = newgps;
                        // A GPS match records that GPS as the last one and clears the last
                        // timestamp, because the tag is being seen by it now.
                        if (new_gps != null) {  // If it's GPS update, set these too
                            newvals[CACHE_LASTGPSID] = newgps;
                            newvals[CACHE_LASTGPSTS] = null;
                        }
                        else {
                            newvals[CACHE_LASTGPSID] = update.tag.readTagAttribute(cached_idx[CACHE_LASTGPSID]);
                            newvals[CACHE_LASTGPSTS] = update.tag.readTagAttribute(cached_idx[CACHE_LASTGPSTS]);
                            // Once a GPS match is lost, the last-seen time is filled in once, for
                            // a last GPS ID that has no timestamp yet.
                            if ((newvals[CACHE_LASTGPSID].equals("") == false) && (newvals[CACHE_LASTGPSTS] == null)) {
                                long ts = System.currentTimeMillis();
                                GPS lastgps = ReaderEntityDirectory.findGPS((String)newvals[CACHE_LASTGPSID]);
                                Reader rdr = null;
                                GPSData lastdat = null;
                                if (lastgps != null) {
                                    lastdat = lastgps.getLastGPSDataForTag(update.tag.getTagGUID());
                                    if ((lastdat != null) && (lastdat.getTimestamp() != 0)) {
                                        // Half a second after the GPS's last data for the tag.
                                        ts = lastdat.getTimestamp() + 500;
                                    }
                                    else {
                                        rdr = lastgps.getReader();
                                    }
                                }
                                if (rdr != null) {
                                    boolean foundit = false;
                                    for (ReaderChannel rc : rdr.getChannels()) {
                                        if (update.tag.findTagLink(rc) != null) {
                                            foundit = true;
                                            break;
                                        }
                                    }
                                    if (foundit == false) {
                                        // A tag with no link to any of the reader's channels is
                                        // backdated by the reader's timeout; a 30-second timeout
                                        // gives now − 30000 + 500 = now − 29500 ms.
                                        ts = ts - (1000 * rdr.getTagTimeout()) + 500;
                                    }
                                }
                                newvals[CACHE_LASTGPSTS] = Long.valueOf(ts);
                            }
                        }
                        /* While delaying, update all values except the zone (last entry) */
                        update.tag.updateTagAttributes(cached_idx, newvals, (update.change_cnt <= 0)?CACHE_LEN:CACHE_ZONE);
                        if (update.tag.getTagGroup().hasSubGroups()) {
                            // Runs after the write, so sub-tags copy the values just stored,
                            // including a zone that is still being held back.
                            updateSubTags(update.tag);
                        }
                        // If we're going from nowhere to somewhere, lock tag
                        if (oldconf.isEmpty() && (conf.isEmpty() == false)) {
                            // Locking follows whether the confidence map is empty: empty to
                            // non-empty locks the tag, and the reverse unlocks it.
                            update.tag.lockUnlockTag(true);
                        }
                        // Otherwise, if we were somewhere and now in no-where, unlock
                        else if ((oldconf.isEmpty() == false) && conf.isEmpty()) {
                            update.tag.lockUnlockTag(false);
                        }
                    }
                    else if (update.change_cnt > 0) {
                        /* Zone is identical - if we had a pending change, apply it */
                        update.change_cnt--;
                        // Reached through requeued passes that carry no rules, so the countdown
                        // runs even when nothing is re-scored.
                        if (update.change_cnt == 0) {  // Time to fire pending update?
                            // Writes only the zone; the other four attributes were already written
                            // when the change was first seen.
                            Object[] newvals = new Object[1];
                            newvals[0] = update.pend_change;
                            int[] idx = new int[1];
                            idx[0] = cached_idx[CACHE_ZONE];
                            update.tag.updateTagAttributes(idx, newvals, 1);
                            if (update.tag.getTagGroup().hasSubGroups()) {
                                updateSubTags(update.tag);          
                            }
                        }
                    }
                    /* If still delaying update and zone changing, enqueue for later processing */
                    if ((update.change_cnt > 0) && update.tag.isValid()) {
                        // A pending countdown requeues the update only while the zone still
                        // differs from the pending value, or while the zone is set but no pending
                        // value exists.
                        Object lval = update.tag.readTagAttribute(cached_idx[CACHE_ZONE]);
                        if (update.pend_change == null) {
                            if (lval != null) {
                                // Clearing the rules makes later passes re-score nothing; they
                                // only count down, unless new triggers add rules to this same
                                // entry.
                                update.target_tick = current_tick + TIME_DELAY_COUNT;
                                update.rules.clear();
                                updatesbytag.put(update.tag.getTagGUID(), update);
                                update_queues.add(update);
                            }
                        }
                        else if (update.pend_change.equals(lval) == false) {
                            update.target_tick = current_tick + TIME_DELAY_COUNT;
                            update.rules.clear();
                            updatesbytag.put(update.tag.getTagGUID(), update);
                            update_queues.add(update);
                        }
                    }
                }
            }
            // If we have an update, try again
        } while(update != null);
    }
    
    /**
     * Copies the parent's five location attributes into each sub-tag. Values are read by the
     * parent's slot order and written through each sub-tag type's own indexes.
     */
    private void updateSubTags(Tag tag) {        
        Set<Tag> st = tag.getSubTags();
        if (st == null) return;
        TagType tt = tag.getTagType();
        int[] idx = getCachedTTIdx(tt);
        Object[] val = new Object[idx.length];
        
        for (int i = 0; i < idx.length; i++) {  // Copy values
            val[i] = tag.readTagAttribute(idx[i]);
        }
        for (Tag stag : st) {
            // Index arrays are looked up again only when the sub-tag type differs from the
            // previous one.
            if (tt != stag.getTagType()) {
                tt = stag.getTagType();
                idx = getCachedTTIdx(tt);
            }
            stag.updateTagAttributes(idx, val, idx.length);
        }
    }
    
    /**
     * Same copy for a single sub-tag, pulled from its parent. A tag without a parent is left as it
     * is.
     */
    private void updateSubTag(Tag stag) {
        Tag tag = stag.getParentTag();
        if (tag == null) return;
        TagType tt = tag.getTagType();
        int[] idx = getCachedTTIdx(tt);
        Object[] val = new Object[idx.length];
        
        for (int i = 0; i < idx.length; i++) {  // Copy values
            val[i] = tag.readTagAttribute(idx[i]);
        }
        // Parent values are read by the parent's indexes and written by the sub-tag's, so the
        // slots line up even when the types differ.
        idx = getCachedTTIdx(stag.getTagType());
        stag.updateTagAttributes(idx, val, idx.length);
    }
    
    /**
     * Interface for handle of rule trigger - unregister by calling unregisterRuleTrigger();  Any old triggers need to be
     * triggered
     */
    public interface RuleTrigger {
        /** 
         * Unregister trigger 
         **/
        void unregisterRuleTrigger(LocationRule rule);
    }

    /**
     * Register listener for tag link changes on channel
     * @param rule - Rule to be triggered
     * @param channel - channel to match
     */
    public RuleTrigger registerRuleTriggerByChannel(LocationRule rule, ReaderChannel channel) {
        // Attaches before queuing the current links, so a link added in between still triggers the
        // rule.
        TagLinkListener tll = new TagLinkListener();
        tll.rule = rule;
        tll.channel = channel;
        channel.addTagLinkListener(tll);
        // Queues every tag on the channel now, so the new rule is scored without waiting for a
        // link event.
        List<TagLink> tags = new ArrayList<TagLink>(channel.getTagLinks().values());
        for (TagLink tagl : tags) {
            triggerRule(tagl.getTag(), rule);
        }
        return tll;
    }
    /**
     * Register listener for tags matching name
     * @param rule - Rule to be triggered
     * @param tagids - Tag IDs to watch for
     */
    public RuleTrigger registerRuleTriggerByTagIDs(LocationRule rule, Set<String> tagids) {
        // The constructor fills rules_by_tagid; the loop then queues whichever of those tags
        // already exist.
        TagIDLinkListener tll = new TagIDLinkListener(tagids, rule);
        for (String tagid : tagids) {
            // IDs with no tag yet are picked up later, when TagIDListener sees the tag's lifecycle
            // create event.
            Tag tag = TagGroup.findTagInAnyGroup(tagid);

            if (tag != null) {
                triggerRule(tag, rule);
            }
        }
        return tll;
    }
    /** 
     * Trigger rule backwards lookup, based on attribute
     * @param rule - rule to be triggered
     * @param attribid - attribute ID to be watched
     **/
    public RuleTrigger registerRuleTriggerByTagAttribute(LocationRule rule, String attribid) {
        // The map is created lazily, so it stays null until the first attribute trigger.
        if (tag_attrib_listeners == null) {
            tag_attrib_listeners = new HashMap<String, TagAttribListener>();
        }
        // Rules watching the same attribute share one TagAttribListener, so only the first such
        // rule sets up per-type listeners and queues existing tags here.
        TagAttribListener tal = tag_attrib_listeners.get(attribid);
        if (tal == null) {
            tal = new TagAttribListener(attribid);
            for (TagType tt : ReaderEntityDirectory.getTagTypes()) {
                // Tag types without this attribute get no listener.
                int attrib_idx = tt.getTagAttributeIndex(attribid);
                if (attrib_idx >= 0) {
                    /* Register logic to catch changes and retrigger rules */
                    TagTypeAttribListener ttal = new TagTypeAttribListener(tt, attrib_idx, tal);
                    tal.listeners.add(ttal);
                    tt.addTagLifecycleListener(ttal);
                    /* And trigger all current tags */
                    Map<String, TagGroup> tgs = TagGroup.getTagGroupsByTagType(tt);
                    for (TagGroup tg : tgs.values()) {
                        Map<String, Tag> tags = tg.getTags();
                        for (Tag tag : tags.values()) {
                            // Existing tags of every group of the type are queued with this rule,
                            // so they are scored without waiting for a change.
                            triggerRule(tag, rule);
                        }
                        tags.clear();
                    }
                    tgs.clear();
                }
            }
        }
        // Kept in a set, so registering the same rule twice for one attribute has no extra effect.
        tal.rules.add(rule);
        return tal;
    }

    /* Trigger specific rule for tag */
    public void triggerRule(Tag tag, LocationRule rule) {
        // Merges into the tag's pending update if there is one. Its target tick is left unchanged,
        // so repeated triggers do not push the evaluation further out.
        TagUpdate upd = updatesbytag.get(tag.getTagGUID());
        if (upd == null) {
            upd = new TagUpdate();
            upd.tag = tag;
            upd.rules = new HashSet<LocationRule>();
            // A new entry becomes due TIME_DELAY_COUNT ticks from now.
            upd.target_tick = current_tick + TIME_DELAY_COUNT;
            updatesbytag.put(tag.getTagGUID(), upd);
            update_queues.add(upd);
        }
        // A null rule still queues the tag, giving a pass with no rules that can write defaults or
        // advance a countdown.
        if (rule != null)
            upd.rules.add(rule);
    }
    
    /* Trigger set of rules for tag */
    private void triggerRules(Tag tag, Set<LocationRule> rules) {
        // Same merge as triggerRule, adding a whole rule set; an empty set still queues the tag.
        TagUpdate upd = updatesbytag.get(tag.getTagGUID());
        if (upd == null) {
            upd = new TagUpdate();
            upd.tag = tag;
            upd.rules = new HashSet<LocationRule>();
            upd.target_tick = current_tick + TIME_DELAY_COUNT;
            updatesbytag.put(tag.getTagGUID(), upd);
            update_queues.add(upd);
        }
        upd.rules.addAll(rules);
    }
    
    /**
     * Add location lifecycle listener
     * @param listen - listener to add
     */
    public static void addLocationLifecycleListener(LocationLifecycleListener listen) {
        // Static list, so listeners are shared with any other user of the class.
        location_listeners.add(listen);
    }
    /**
     * Remove location lifecycle listener
     * @param listen - listener to remove
     */
    public static void removeLocationLifecycleListener(LocationLifecycleListener listen) {
        location_listeners.remove(listen);
    }

    /**
     * Get current location lifecycle listeners
     * @return list of listeners (immutable)
     */
    public static List<com.telrelia.drivers.locationrules.LocationLifecycleListener> getLocationLifecycleListeners() {
        // A read-only view of the live list, so listeners added or removed later show through it.
        return Collections.unmodifiableList(location_listeners);
    }

    /**
     * Trigger all tags for given rule
     * @param rule - Rule to be triggered
     */
    public void triggerAllTagsByRule(LocationRule rule) {
        // Covers tag groups whose type has the confidence attribute, and queues the rule only for
        // tags whose map already has an entry for it.
        for (TagGroup tg : ReaderEntityDirectory.getTagGroups()) {
            int idx = tg.getTagType().getTagAttributeIndex("confidencebyrule");
            if (idx < 0)
                continue;
            for (Map.Entry<String, Tag> te : tg.getTags().entrySet()) {
                Tag tag  = te.getValue();
                Map<LocationRule, Double> conf = (Map<LocationRule,Double>)tag.readTagAttribute(idx);
                // The map comes from the attribute, so the registered default has to be a map for
                // this lookup to work.
                if (conf.containsKey(rule)) {
                    triggerRule(tag, rule);
                }
            }
        }
    }

    /**
     * The current boost; zero or below means expected locations do not affect best-fit selection.
     */
    public double getTagExpectedLocationBump() {
        return exp_loc_bump;
    }
    public void setTagExpectedLocationBump(double newbump) {
        // Setting the same value again does nothing; a new value re-queues every enabled rule
        // already scored for tags that have expected locations.
        if (newbump != exp_loc_bump) {
            exp_loc_bump = newbump;
            for (TagGroup tg : ReaderEntityDirectory.getTagGroups()) {
                int idx = tg.getTagType().getTagAttributeIndex("confidencebyrule");
                if (idx < 0)
                    continue;
                for (Map.Entry<String, Tag> te : tg.getTags().entrySet()) {
                    Tag tag  = te.getValue();
                    // Tags without an expected list are skipped, since a different bump cannot
                    // change their result.
                    List<String> exp = exp_tag_loc.get(tag.getTagGUID());
                    if (exp == null)
                        continue;
                    Map<LocationRule, Double> conf = (Map<LocationRule,Double>)tag.readTagAttribute(idx);
                    if ((conf == null) || (conf.size() == 0))
                        continue;
                    for (LocationRule rule : conf.keySet()) {
                        if (rule.getRuleEnabled()) 
                            triggerRule(tag, rule);
                    }
                }
            }
        }
    }

    public void resetTagExpectedLocations() {
        // Clearing first means the re-evaluations queued below run with no boost for any tag.
        exp_tag_loc.clear();

        for (TagGroup tg : ReaderEntityDirectory.getTagGroups()) {
            int idx = tg.getTagType().getTagAttributeIndex("confidencebyrule");
            if (idx < 0)
                continue;
            for (Map.Entry<String, Tag> te : tg.getTags().entrySet()) {
                Tag tag  = te.getValue();
                Map<LocationRule, Double> conf = (Map<LocationRule,Double>)tag.readTagAttribute(idx);
                if ((conf == null) || (conf.size() == 0))
                    continue;
                for (LocationRule rule : conf.keySet()) {
                    if (rule.getRuleEnabled()) 
                        triggerRule(tag, rule);
                }
            }
        }
    }
    
    /**
     * Returns true when the stored list changed, even if the tag is not found or has nothing to
     * re-score.
     */
    public boolean setTagExpectedLocations(String guid, List<String> explist) {
        List<String> old = exp_tag_loc.get(guid);
        // An empty list is treated like null, meaning no expectations.
        if ((explist != null) && (explist.size() == 0))
            explist = null;
        // Null and empty count as equal, and lists are compared element by element, so setting []
        // when nothing is stored returns false.
        if ((old == null) ? (explist == null) : old.equals(explist)) {
            return false;
        }
        if (explist == null) {
            exp_tag_loc.remove(guid);
        }
        else {
            // Stores a copy, so later changes to the caller's list do not affect scoring.
            exp_tag_loc.put(guid, new ArrayList<String>(explist));
        }
        // The new list only matters for rules already in the tag's confidence map, so only those
        // enabled rules are re-queued.
        Tag tag = TagGroup.findTagInAnyGroup(guid);
        if (tag == null) {
            return true;
        }
        int idx = tag.getTagType().getTagAttributeIndex("confidencebyrule");
        if (idx < 0) 
            return true;
        Map<LocationRule, Double> conf = (Map<LocationRule,Double>)tag.readTagAttribute(idx);
        if ((conf == null) || (conf.size() == 0))
            return true;
        for (LocationRule rule : conf.keySet()) {
            if (rule.getRuleEnabled()) 
                triggerRule(tag, rule);
        }
        return true;
    }
    
    /**
     * Returns a fresh copy, or a new empty list when nothing is stored.
     */
    public List<String> getTagExpectedLocations(String guid) {
        List<String> old = exp_tag_loc.get(guid);
        if (old != null) {
            return new ArrayList<String>(old);
        }
        return new ArrayList<String>();
    }
    
    public Set<String> getTagsWithExpectedLocations() {
        // Returns the map's own key view rather than a copy, so later changes to expected
        // locations show through it.
        return exp_tag_loc.keySet();
    }
}
