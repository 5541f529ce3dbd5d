package com.telrelia.drivers.readers;

/**
 * 
 * GPS device - either tracked GPS (Moxa) or static GPS
 * 
 * 
 */
public interface GPS extends ReaderEntity {
  /*
   * GPS types
   */
  String GPSTYPE_GPS = "GPS";
  /**
   * Type values returned by getType(); a static GPS may still report data through getGPSData.
   */
  String GPSTYPE_STATIC = "STATIC";
  /**
   * Get Reader parent (if available)
   * 
   * @return Reader
   */
  public Reader getReader();

  /**
   * Get Reader parent ID (if available)
   * 
   * @return Reader ID
   */
  public String getReaderID();

  /**
   * Get last GPS data
   * 
   * @return GPS data - null if none
   */
  public GPSData getGPSData();
  
  /**
   * Get type
   * 
   * @return one of GPSTYPE_*
   */
  public String getType();

  /**
   * Get last GPS data for tag
   * 
   * @return GPS data - null if none
   */
  public GPSData getLastGPSDataForTag(String tagID);
}
