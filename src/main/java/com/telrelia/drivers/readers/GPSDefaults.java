package com.telrelia.drivers.readers;

import java.util.ArrayList;

/**
 * Server-wide GPS defaults, used by readers whose GPS attributes say "use-global"
 */
public class GPSDefaults {
    public interface UpdateListener {
        public void gpsDefaultsUpdated(GPSDefaults def);
    }
    private static GPSDefaults our_default = new GPSDefaults("gps", 0, 0.0, 0.0);
    private static ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

    private String dataset;
    private int minperiod;
    private double minhoriz;
    private double minvert;

    public GPSDefaults(String dataset, int minperiod, double minhoriz, double minvert) {
        this.dataset = dataset;
        this.minperiod = minperiod;
        this.minhoriz = minhoriz;
        this.minvert = minvert;
    }

    public static GPSDefaults getDefault() { return our_default; }

    /**
     * Replace the defaults and notify every listener
     */
    public static void setDefault(GPSDefaults def) {
        our_default = def;
        for (UpdateListener l : new ArrayList<UpdateListener>(listeners)) {
            l.gpsDefaultsUpdated(def);
        }
    }

    public String getGPSDataSet() { return dataset; }
    public int getGPSMinPeriod() { return minperiod; }
    public double getGPSMinHoriz() { return minhoriz; }
    public double getGPSMinVert() { return minvert; }

    public static void addUpdateListener(UpdateListener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }
    public static void removeUpdateListener(UpdateListener l) {
        listeners.remove(l);
    }
}
