package com.telrelia.drivers.readers;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Typed list of list of double (for GEO_{LAT,LON} attributes
 * 
 * 
 */
@SuppressWarnings("serial")
public class ListListDouble extends ArrayList<List<Double>> {
  /**
   * Each inner list holds one sequence of doubles.
   */
  public ListListDouble() {
    super();
  }
}
