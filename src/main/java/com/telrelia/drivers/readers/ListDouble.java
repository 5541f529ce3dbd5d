package com.telrelia.drivers.readers;

import java.util.ArrayList;

/**
 * 
 * Typed list of double (for moving and GEO_{LAT,LON} attributes
 * 
 * 
 */
public class ListDouble extends ArrayList<Double> {
  public ListDouble() {
    super();
  }
  
  /**
   * Copies the elements in array order; null entries are kept as they are.
   */
  public ListDouble(Double[] v) {
    for(Double d : v) {
      add(d);
    }
  }
}
