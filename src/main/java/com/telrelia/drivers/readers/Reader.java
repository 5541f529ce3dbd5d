package com.telrelia.drivers.readers;

import com.telrelia.drivers.BadParameterException;

import java.net.InetAddress;
import java.util.Map;

/**
 * 
 * Reader - interface to a reader
 * 
 * 
 */
public interface Reader extends ReaderEntity
{
  /**
   * Set reader attributes
   * @param attributes - map in
   * @throws BadParameterException
   */
  void setReaderAttributes(Map<String,Object> attributes) throws BadParameterException;
  /**
   * Get current reader attributes
   * @return attributes (empty if none)
   */
  Map<String,Object> getReaderAttributes();
  /**
   * Get ReaderFactory providing this reader
   * @return factory
   */
  ReaderFactory getReaderFactory();
  /**
   * Set enabled state
   * @param enabled - true if to be enabled, false if not
   */
  void setReaderEnabled(boolean enabled);
  /**
   * Get enabled state
   * @return true if enabled
   */
  boolean getReaderEnabled();
  /**
   * Get reader status
   * @return reader status
   */
  public ReaderStatus getReaderStatus();
  /**
   * Get current reader status message
   * @return message (or empty string if none)
   */
  public String getReaderStatusMsg();
  /**
   * Get current firmware version
   * @return firmware version, empty if unknown
   */
  public String getReaderFirmwareVersion();
  /**
   * Get current firmware family
   * @return firmware family, null if unknown
   */
  public String getReaderFirmwareFamily();
  /**
   * Add status and data listeners (or listens to all have duplicate listens
   * produce multiple callbacks
   * @param listener - new listener
   */
  public void addReaderStatusListener(ReaderStatusListener listener);
  /**
   * Remove status and data listeners
   * @param listener - leaving listener
   */
  public void removeReaderStatusListener(ReaderStatusListener listener);
  /**
   * Get definition of TagGroup array for current reader (define number of
   * groups available and initial policies)
   * @return array, empty if not yet polled
   */
  TagGroup[] getReaderTagGroups();
  /**
   * Set tag group definitions, number of groups is capped based on getReaderMaxTagGroupCount()
   * @param groups - TagGroup array to apply
   * @exception BadParameterException
   */
  void setReaderTagGroups(TagGroup[] groups) throws BadParameterException;
  /**
   * Get maximum tag group count for current reader
   * @return max allowed for reader
   */
  int getReaderMaxTagGroupCount();
  /**
   * Get list of channels available on the reader
   * @return array of channels
   */
  ReaderChannel[] getChannels();

  /**
   * Get percent of tag used (cached - updated at end of inventory round)
   * 
   * @return percent number of tag slots in use
   */
  public int getUsedTagCapacityPercent();
  /**
   * Request firmware upgrade for reader, if needed
   * @return true if upgraded required and kicked off, false if not needed
   */
  public boolean requestFirmwareUpgrade(boolean force);
  /**
   * Poll firmware upgrade progress
   * @return progress, from 0-100 (127 if upgrade will cause unavoidable reboot)
   */
  public int firmwareUpgradeProgress();
  /**
   * Test if firmware upgrade is available
   * @return true if upgrade needed, false if not
   */
  public boolean firmwareUpgradeAvailable();
  /**
   * Refresh DNS cache for device
   */
  public void freshenDNS();
  
  /**
   * Address of the connected reader endpoint.
   */
  public InetAddress getRemoteAddress();
  
  /**
   * Get number of seconds tag hold timer is set for
   * 
   * @return hold time, in seconds
   */
  public int getTagTimeout();
  /**
   * Get GPS channel associated with reader (if available)
   * 
   * @return GPS object
   */
  public GPS getGPS();
  
  /**
   * Get start time for current reader contact session
   * 
   * @return time since 1/1/1970, in milliseconds
   */
  public long getReaderStartupTime();
  
  /**
   * Request network I/F status from reader
   * @param listener - listener for network I/F status
   */
  public void requestReaderNetworkInterfaceStatus(ReaderNetworkInterfaceStatusListener listener);
  
  /**
   * Return flag if connection encrypted
   * 
   * @return true if encrypted, false if not
   */
  public boolean getReaderConnectionEncrypted();
}
