package com.telrelia.drivers.readers;

import com.telrelia.drivers.BadParameterException;

/**
 * 
 * Base interface for reader interface
 * 
 * 
 */
public interface ReaderEntity {
  /**
   * Get ID for entity
   * 
   * @return ID - null if not set
   */
  public String getID();
  /**
   * Set ID, but only if previously unset
   * 
   * @param id - requested ID
   */
  public void setID(String id);
  /**
   * Initialize the internal management of the entity
   * @throws DuplicateEntityIDException
   * @throws BadParameterException
   */
  public void init() throws DuplicateEntityIDException, BadParameterException;
  /**
   * Clean up entity before releasing
   */
  public void cleanup();
}
