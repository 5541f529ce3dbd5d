package com.telrelia.drivers.readers;

import java.util.List;
import java.util.Map;

/**
 * 
 * Reader channel - interface to a reader channel definition
 * 
 * 
 */
public interface ReaderChannel extends ReaderEntity {
  /**
   * Get relative channel ID
   * 
   * @return ID string
   */
  public String getRelativeChannelID();

  /**
   * Get channel label
   * 
   * @return label - null if unavailable
   */
  public String getChannelLabel();

  /**
   * Set channel label (if changed)
   * 
   * @param label
   */
  public void setChannelLabel(String label);

  /**
   * Get reader for channel (if linked)
   * 
   * @return reader - null if unlinked
   */
  public Reader getReader();

  /**
   * Get map of current tag links (by tag GUID)
   * 
   * @return map
   */
  public Map<String, TagLink> getTagLinks();

  /**
   * Get number of current links
   * 
   * @return number of links
   */
  public int getTagLinkCount();

  /**
   * Add tag link lifecycle listener
   * 
   * @param listen
   */
  public void addTagLinkListener(TagLinkLifecycleListener listen);

  /**
   * Remove tag link lifecycle listener
   * 
   * @param listen
   */
  public void removeTagLinkListener(TagLinkLifecycleListener listen);

  /**
   * Get list of current TagLinkLifecycleListeners
   * 
   * @return list
   */
  public List<TagLinkLifecycleListener> getTagLinkListeners();

  /**
   * Test if channel exists (no longer valid if not)
   * 
   * @return true if valid, false if not
   */
  public boolean isValid();
  
  /**
   * Get channel noise level (if reader supports - via RSSI Test)
   * 
   * @return noise level, -1 if not available
   */
  int getChannelNoiseLevel();
  /**
   * Get channel EPS (if reader supports - via RSSI Test)
   * 
   * @return EPS level, -1 if not available
   */
  int getChannelEventsPerSec();

}
