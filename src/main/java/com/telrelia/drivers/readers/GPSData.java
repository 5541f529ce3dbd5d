package com.telrelia.drivers.readers;

/**
 * 
 * GPSData - data for GPS status
 * 
 * 
 */
public class GPSData {
  /*
   * GPS Fix status enum
   */
  public static enum Fix { NO_GPS, NO_FIX, FIX_2D, FIX_3D};

  private Double lat;    /* Latitude, in degrees (North positive) */
  private Double lon;    /* Longitude, in degrees (East positive) */
  private Double alt;    /* Altitude, in meters */
  private Double crse;   /* Course, in degrees */
  private Double spd;    /* Speed, in m/s */
  private Double epe_horiz;  /* Estimate of position error (in m) - horizontal */
  private Double epe_vert;  /* Estimate of position error (in m) - vertical */
  /**
   * Stays 0 when built through a constructor without a timestamp.
   */
  private long ts; /* Timestamp for last received GPS */
  private Fix fix;     /* Fix status */
  /**
   * Constructor - full fix
   */
  public GPSData(GPSData.Fix f, Double latitude, Double longitude, Double altitude,
      Double course, Double speed, Double epe_h, Double epe_v, long ts) {
    fix = f;
    lat = latitude;
    lon = longitude;
    alt = altitude;
    crse = course;
    spd = speed;
    epe_horiz = epe_h;
    epe_vert = epe_v;
    this.ts = ts;
  }
  /**
   * Constructor - full fix
   */
  public GPSData(GPSData.Fix f, Double latitude, Double longitude, Double altitude,
      Double course, Double speed, Double epe_h, Double epe_v) {
    // Timestamp defaults to 0, meaning not provided.
    this(f, latitude, longitude, altitude, course, speed, epe_h, epe_v, 0);
  }

  /**
   * Constructor - non-fix (no GPS data)
   */
  public GPSData(Fix f) {
    // Every position and error field is null; callers must null-check the getters.
    this(f,null,null,null,null,null,null,null);
  }

  /**
   * @return the lat
   */
  public Double getLatitude() {
    return lat;
  }

  /**
   * @return the lon
   */
  public Double getLongitude() {
    return lon;
  }

  /**
   * @return the fix
   */
  public Fix getGPSFix() {
    return fix;
  }

  /**
   * @return the alt
   */
  public Double getAltitude() {
    return alt;
  }

  /**
   * @return the crse
   */
  public Double getCourse() {
    return crse;
  }

  /**
   * @return the spd
   */
  public Double getSpeed() {
    return spd;
  }

  /**
   * @return the epe_horiz
   */
  public Double getEPEHorizontal() {
    return epe_horiz;
  }

  /**
   * @return the epe_vert
   */
  public Double getEPEVertical() {
    return epe_vert;
  }

  /**
   * @return the timestamp
   */
  public long getTimestamp() {
    return ts;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Null fields are left out, so a non-fix instance prints only its fix status.
    sb.append("GPSData: fix=").append(fix);
    if(lat != null) sb.append(" lat=").append(lat);
    if(lon != null) sb.append(" lon=").append(lon);
    if(alt != null) sb.append(" alt=").append(alt);
    if(crse != null) sb.append(" course=").append(crse);
    if(spd != null) sb.append(" speed=").append(spd);
    if(epe_horiz != null) sb.append(" epe-h=").append(epe_horiz);
    if(epe_vert != null) sb.append(" epe-v=").append(epe_vert);
    return sb.toString();
  }
}
