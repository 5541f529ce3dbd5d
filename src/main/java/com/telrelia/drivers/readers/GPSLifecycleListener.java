package com.telrelia.drivers.readers;

/**
 * 
 * Lifecycle listener for GPS
 * 
 * 
 */
public interface GPSLifecycleListener {
  /**
   * GPS lifecycle create - called when GPS created
   * 
   * @param gps -
   *          GPS
   */
  public void gpsLifecycleCreate(GPS gps);

  /**
   * GPS lifecycle delete - called when GPS is being deleted
   * 
   * @param gps -
   *          GPS
   */
  public void gpsLifecycleDelete(GPS gps);
}
