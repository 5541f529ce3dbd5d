package com.telrelia.drivers.readers;

import com.telrelia.drivers.BadParameterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Abstract superclass of all tag types
 * 
 * 
 */
public abstract class AbstractTagType implements TagType {
  /**
   * Sentinel meaning no value observed yet, so a real reading never matches it unless it equals
   * Long.MIN_VALUE.
   */
  public static final Long NULL_DEFAULT_LONG = Long.MIN_VALUE; /*
                                                               * Default value
                                                               * for longs until
                                                               * a value is
                                                               * observed
                                                               */

  private static final int TIME_INT = 10;
  private String typeid;           /* Tag type ID */
  private String[] taggrpattribs;  /* Tag group attribute IDs */
  private String[] taggrpdistinct; /* Tag group distinct attribute IDs */
  private String[] tagattribs = null; /* Tag attribute IDs */
  private Object[] tagattribdefs = null; /* Default values for tag attributes */
  private String[] tagattriblabels = null; /*
                                            * Labels for tag attributes (if
                                            * available)
                                            */
  private int numbasetagattribs = 0; /* Number of base tag attribute */
  private String label;            /* Tag Type Label */
  private Map<String,Object> defattribs; /*
                                          * Default attributes for type (for
                                          * display and for consistency)
                                          */

  private ArrayList<TagLifecycleListener> tag_listeners; /*
                                                          * TagLifecycleListeners
                                                          * for this tag
                                                          */
  private static ArrayList<TagLifecycleListener> global_tag_listeners =
    new ArrayList<TagLifecycleListener>();  /* Global Tag listeners */

  private List<TagLifecycleListener> tag_listeners_ro; /*
                                                        * Tag_listeners as
                                                        * read-only list
                                                        */
  private static List<TagLifecycleListener> empty_tag_listeners =
    Collections.emptyList();

  /**
   * One queue entry; the total delay is waited out as repeated 10-second hops counted down in
   * cnt_to_requeue.
   */
  private static class DelayedTag {
    long enq_ts; /* Time when enqueued to delayed queue */
    int cnt_to_requeue; /* count to requeue - in units of TIME_INT seconds */
    Tag tag; /* Pointer to tag */
  }

  /**
   * Insertion order gives FIFO ordering, so the oldest entry is always checked first. A requeue
   * removes and re-inserts an entry to move it to the tail.
   */
  private static LinkedHashMap<String, DelayedTag> delayedtags =
    new LinkedHashMap<String, DelayedTag>(); /* Queue for delayed tags */

  /**
   * Constructor
   */
  protected AbstractTagType() {
    // A new type inherits every global listener registered before it was built.
    if(global_tag_listeners.size() > 0) {
      tag_listeners = new ArrayList<TagLifecycleListener>(global_tag_listeners);
      tag_listeners_ro = Collections.unmodifiableList(tag_listeners);
    }
  }

  /**
   * The ID is checked and required arrays are verified before registering in the directory, so a
   * failed init leaves no entry behind. Label and distinct attributes default only after that.
   */
  public void init() throws DuplicateEntityIDException, BadParameterException {
    /* Sanity check ID */
    ReaderEntityDirectory.testID(typeid);

    if(taggrpattribs == null) {
      throw new BadParameterException("Missing tagGroupAttributes");
    }
    if(tagattribs == null) {
      throw new BadParameterException("Missing tagAttributes");
    }

    ReaderEntityDirectory.addEntity(this);

    if(label == null) {
      label = typeid;
    }
    if(taggrpdistinct == null) {
      taggrpdistinct = taggrpattribs;
    }
  }

  public void cleanup() {
    if(typeid != null) {
      ReaderEntityDirectory.removeEntity(this);
      typeid = null;
    }
    if(tag_listeners != null) {
      tag_listeners.clear();
      tag_listeners = null;
    }
  }

  /**
   * The ID can be set only once; later calls are ignored.
   */
  public void setID(String id) {
    if(typeid == null) {
      typeid = id;
    }
  }

  public String getID() {
    return typeid;
  }

  public void setTagGroupAttributes(String[] list) {
    if(taggrpattribs == null) {
      taggrpattribs = list.clone();
    }
  }

  public String[] getTagGroupAttributes() {
    return taggrpattribs;
  }

  public Map<String,Object> getTagGroupDefaultAttributes() {
    if(defattribs == null) {
      defattribs = new HashMap<String, Object>();
      if(taggrpattribs != null) {
        for(int i = 0; i < taggrpattribs.length; i++) {
          defattribs.put(taggrpattribs[i], "");
        }
      }
    }
    return new HashMap<String, Object>(defattribs);
  }

  protected void setTagGroupDefaultAttributes(Map<String,Object> def) {
    defattribs = new HashMap<String, Object>(def);
  }

  protected void setTagGroupDistinctAttributes(String[] list) {
    if(taggrpdistinct == null) {
      taggrpdistinct = list.clone();
    }
  }

  public String[] getTagGroupDistinctAttributes() {
    return taggrpdistinct;
  }

  /**
   * Only the first call sets IDs, labels and the base count; later calls can only supply a
   * defaults array if none exists yet.
   */
  protected void setTagAttributes(String[] list) {
    if(tagattribs == null) {
      tagattribs = list.clone();
      if(tagattriblabels == null) {
        tagattriblabels = list.clone();
      }
      numbasetagattribs = tagattribs.length;
    }
    if(tagattribdefs == null) {
      tagattribdefs = new Object[list.length];
    }
  }

  public String[] getTagAttributes() {
    return tagattribs;
  }

  public Object[] getTagAttributeDefaultValues() {
    if(tagattribdefs != null) {
      return tagattribdefs.clone();
    }
    else {
      return new Object[0];
    }
  }

  /**
   * Boxed values get fresh instances, so a tag default never shares identity with the caller's
   * object; other types are kept as given.
   */
  private Object cloneDefaultValue(Object def) {
    Object o = def;

    if(o instanceof Integer) {
      o = new Integer(((Integer) o).intValue());
    }
    else if(o instanceof Boolean) {
      o = new Boolean(((Boolean) o).booleanValue());
    }
    else if(o instanceof Double) {
      o = new Double(((Double) o).doubleValue());
    }
    else if(o instanceof String) {
      o = new String((String) o);
    }
    return o;
  }

  protected void setTagAttributeDefaultValues(Object[] list) {
    tagattribdefs = new Object[list.length];
    for(int i = 0; i < list.length; i++) {
      if(list[i] != null) {
        tagattribdefs[i] = cloneDefaultValue(list[i]);
      }
    }
  }

  /**
   * Returns the internal array itself, not a copy.
   */
  public String[] getTagAttributeLabels() {
    if(tagattriblabels != null) {
      return tagattriblabels;
    }
    else {
      return new String[0];
    }
  }

  protected void setTagAttributeLabels(String[] list) {
    tagattriblabels = list.clone();
  }

  public String getTagAttributeLabel(String id) {
    if(tagattribs != null) {
      for(int i = 0; i < tagattribs.length; i++) {
        if(tagattribs[i].equals(id)) {
          // Assumes the labels array is at least as long as tagattribs, which registerTagAttribute
          // maintains.
          return tagattriblabels[i];
        }
      }
    }
    return id;
  }

  public void setLabel(String lab) {
    label = lab;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Create a tag group for this type
   * 
   * @return tag group instance
   */
  public abstract TagGroup createTagGroup();

  /**
   * Create tag sub group for this type
   * 
   * @return sub group - null if not supported
   */
  public TagGroup createTagSubGroup(TagGroup parentgrp) {
    return null;
  }

  /**
   * Get list of registered TagLifecycleListeners
   * 
   * @return list
   */
  public List<TagLifecycleListener> getTagLifecycleListeners() {
    if(tag_listeners_ro == null) {
      return empty_tag_listeners;
    }
    else {
      return tag_listeners_ro;
    }
  }

  /**
   * Add TagLifecycleListener
   * 
   * @param listen - listener to register
   */
  public void addTagLifecycleListener(TagLifecycleListener listen) {
    if(tag_listeners == null) {
      tag_listeners = new ArrayList<TagLifecycleListener>();
      tag_listeners_ro = Collections.unmodifiableList(tag_listeners);
    }
    tag_listeners.add(listen);
  }

  /**
   * Remove TagLifecycleListener
   * 
   * @param listen - listener to remove
   */
  public void removeTagLifecycleListener(TagLifecycleListener listen) {
    // The list is nulled once it becomes empty, so getTagLifecycleListeners falls back to the
    // shared empty list.
    if(tag_listeners != null) {
      tag_listeners.remove(listen);
      if(tag_listeners.size() == 0) {
        tag_listeners = null;
        tag_listeners_ro = null;
      }
    }
  }

  /**
   * Add global TagLifecycleListener (for all types)
   * 
   * @param listen - listener to add
   */
  public static void addGlobalTagLifecycleListener(TagLifecycleListener listen) {
    global_tag_listeners.add(listen);
    /* Walk through active instances, and add to each */
    for(TagType tt : ReaderEntityDirectory.getTagTypes()) {
      tt.addTagLifecycleListener(listen);
    }
  }

  /**
   * Remove global TagLifecycleListener (from all types)
   * 
   * @param listen - listener to remove
   */
  public static void removeGlobalTagLifecycleListener(TagLifecycleListener listen) {
    global_tag_listeners.remove(listen);
    /* Walk through active instances, and remove from each */
    for(TagType tt : ReaderEntityDirectory.getTagTypes()) {
      tt.removeTagLifecycleListener(listen);
    }
  }

  /**
   * Register a tag attribute
   * 
   * @param aid -
   *          ID
   * @param defval -
   *          value
   * @param label -
   *          label
   * 
   * @return index assigned
   */
  public int registerTagAttribute(String aid, Object defval, String label) {

    int i;
    /*
     * Walk through existing IDs
     */
    for(i = 0; i < tagattribs.length; i++) {
      if(tagattribs[i].equals(aid)) {
        tagattribdefs[i] = cloneDefaultValue(defval);
        tagattriblabels[i] = label;
        return i;
      }
    }
    String[] newaids = new String[tagattribs.length + 1];
    Object[] newdefs = new Object[tagattribs.length + 1];
    String[] newlabs = new String[tagattribs.length + 1];
    System.arraycopy(tagattribs, 0, newaids, 0, tagattribs.length);
    System.arraycopy(tagattribdefs, 0, newdefs, 0, tagattribs.length);
    System.arraycopy(tagattriblabels, 0, newlabs, 0, tagattribs.length);
    newaids[i] = aid;
    newdefs[i] = cloneDefaultValue(defval);
    newlabs[i] = label;
    tagattribs = newaids;
    tagattribdefs = newdefs;
    tagattriblabels = newlabs;
    return i;
  }

  /*
   * Get current number of tag attributes
   */
  public int getTagAttributeCount() {
    return tagattribs.length;
  }

  /*
   * Find tag attribute index (-1 if not found)
   */
  public int getTagAttributeIndex(String id) {
    // Scans from the end, so the newest entry wins if an ID ever appears twice.
    for(int i = tagattribs.length - 1; i >= 0; i--) {
      if(tagattribs[i].equals(id)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Get base tag attribute count
   * 
   * @return base tag attribute count
   */
  public int getBaseTagAttributeCount() {
    return numbasetagattribs;
  }

  /**
   * Process queue of delayed tags, handling those whose delay has expired
   */
  public static void processTagTypeAgeOut() {
    // Handles only the queue head, and only after 10 s; since entries are FIFO, a head that is not
    // yet due means nothing after it is due either.
    Iterator<DelayedTag> iter;

    while(true) {
      iter = delayedtags.values().iterator();
      if(iter.hasNext()) {
        DelayedTag dt = iter.next();
        long t = System.currentTimeMillis();
        if((t - dt.enq_ts) < 10000) {
          return;
        }
        String tid = dt.tag.getTagGUID();
        delayedtags.remove(tid);
        if(dt.cnt_to_requeue > 0) {
          dt.cnt_to_requeue--;
          dt.enq_ts = t;
          delayedtags.put(tid, dt);
        }
        else {
          // A tag that was invalidated while waiting is dropped without processing.
          if(dt.tag.isValid()) {
            dt.tag.getTagType().processDelayedTag(dt.tag);
          }
        }
      }
      else { /* If empty, done */
        return;
      }
    }
  }

  /**
   * Method to handle scheduling tag for processing, given delay
   * 
   * @param t -
   *          tag
   * @param delay -
   *          delay in 1 second increments
   */
  protected static void enqueueTagForDelay(Tag t, int delay) {
    enqueueTagForDelay(t, delay, false);
  }

  /**
   * Method to handle scheduling tag for processing, given delay
   * 
   * @param t -
   *          tag
   * @param delay -
   *          delay in 1 second increments
   * @param onlyifnotdelayed -
   *          true to set delayed only if not already on queue
   */
  protected static void enqueueTagForDelay(Tag t, int delay,
      boolean onlyifnotdelayed) {
    // An already-queued tag is replaced, restarting its delay, unless onlyifnotdelayed is set. A
    // delay of 0 or less just removes it.
    String tid = t.getTagGUID();
    if(delayedtags.containsKey(tid)) {
      if(onlyifnotdelayed) {
        return;
      }
      else {
        delayedtags.remove(tid);
      }
    }
    if(delay <= 0) return;
    DelayedTag dt = new DelayedTag();
    dt.enq_ts = System.currentTimeMillis();
    // Delays round up to 10-second hops: delay 25 gives (25-1)/10 = 2 requeues, about 30 s in all,
    // and delay 1 gives one 10 s hop.
    dt.cnt_to_requeue = (delay - 1) / TIME_INT;
    dt.tag = t;
    delayedtags.put(tid, dt);
  }

  /**
   * Process tag delayed using enqueueTagForDelay() - only called if tag type
   * delay is implemented
   * 
   * @param tag
   */
  public void processDelayedTag(Tag tag) {
  }
  
  /**
   * Default implementation - enhanced payload not supported unless overriden
   */
  public boolean isEnhPayloadVerifySupported() {  return false; }
}
