package com.telrelia.drivers.readers;

/**
 * 
 * Listener for GPS status
 * 
 * 
 */
public interface GPSStatusListener extends GPSLifecycleListener {
  /**
   * GPS status change event
   * 
   * @param gps - GPS
   * @param data - new or updated status
   */
  public void gpsDataChanged(GPS gps, GPSData data);
}
