package com.telrelia.drivers.readers;

/**
 * 
 * Exception for duplication of reader entity ID
 * 
 * 
 */
public class DuplicateEntityIDException extends Exception {
  /**
   * Fixed serialization ID, so serialized forms stay compatible across builds.
   */
  public static final long serialVersionUID = 2681177784218770L;
  private String id;

  /**
   * Constructor
   */
  public DuplicateEntityIDException(String id) {
    this.id = id;
  }

  /**
   * Get duplicated ID
   * 
   * @return duplicate ID reported
   */
  public String getDuplicateID() {
    return id;
  }
}
