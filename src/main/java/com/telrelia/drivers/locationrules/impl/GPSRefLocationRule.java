package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.BadParameterException;
import com.telrelia.drivers.locationrules.AbstractLocationRule;
import com.telrelia.drivers.locationrules.LocationRule;
import com.telrelia.drivers.locationrules.LocationRuleEngine;
import com.telrelia.drivers.locationrules.LocationRuleFactory;
import com.telrelia.drivers.readers.GPS;
import com.telrelia.drivers.readers.GPSData;
import com.telrelia.drivers.readers.GPSStatusListener;
import com.telrelia.drivers.readers.ReaderEntityDirectory;
import com.telrelia.drivers.readers.Tag;
import com.telrelia.drivers.readers.TagGroup;
import com.telrelia.drivers.readers.TagType;
import com.telrelia.ranger.RangerServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rule that matches a tag whose gpsid attribute names a GPS whose current fix lies in the
 * configured area. One coordinate means a 100 m radius, two mean a lat/lon box, more mean a
 * polygon.
 */
public class GPSRefLocationRule extends AbstractLocationRule {
    private static class LatLon {
		double lat;
		double lon;
    }
    private List<LatLon> coordlist;
    private double match_conf;
    
    private LocationRuleEngine.RuleTrigger our_attrib_trigger; /* Our ref attribute trigger */

    /**
     * GPS status listener to watch for position updates
     */
    private class GPSListener implements GPSStatusListener {
		public void gpsDataChanged(GPS gps, GPSData prev_data) {
	    	checkGPSPosition(gps);
		}
		public void gpsLifecycleCreate(GPS gps) {
	    	checkGPSPosition(gps);
		}
		public void gpsLifecycleDelete(GPS gps) {
	    	matching_gpsid.remove(gps.getID());
		}
    }
    /**
     * Holds the IDs of GPS units currently inside the area; evaluateRuleForTag reads only this
     * set.
     */
    private Set<String> matching_gpsid = new HashSet<String>();
    
    private GPSListener our_gps_listener;
    public static final double DEFAULT_RADIUS = 100.0;    /* Default radius for matching - 100 m */
    
    private LatLon parseLatLon(String fmtstr) throws BadParameterException {
        /* Separate hemisphere letters (N/S, E/W) into their own tokens */
        fmtstr = fmtstr.toUpperCase().trim();
        // Hemisphere letters are only split off when they follow other text (index > 0), so a
        // string that begins with a letter keeps it attached.
        if(fmtstr.indexOf('N') > 0) {
        	fmtstr = fmtstr.replaceAll("N", " N");
        }
        if(fmtstr.indexOf('S') > 0) {
        	fmtstr = fmtstr.replaceAll("S", " S");
        }
        if(fmtstr.indexOf('E') > 0) {
        	fmtstr = fmtstr.replaceAll("E", " E");
        }
        if(fmtstr.indexOf('W') > 0) {
        	fmtstr = fmtstr.replaceAll("W", " W");
        }
        /* Strip off all weird characters */
        fmtstr = fmtstr.replaceAll("[,:/'\"\u00B0]", " ").trim();
        /* Now, let's count values: we're minimally look for lat, lon (2 values)
         * and we will handle degs, degs minutes, degs minutes seconds, and
         * post-period values
         */
    	String tok[] = fmtstr.split(" ");
    	// Compacts the non-empty tokens into the front of tok; only the first tokcnt entries are
    	// meaningful afterwards.
    	int tokcnt = 0;
    	/* Strip empties and count */
    	for(String s : tok) {
    	    if(s.length() > 0) {
    	    	tok[tokcnt] = s;
    	    	tokcnt++;
    	    }
    	}
    	/* Parse tokens - first check for simple lat-lon */
    	double lat = 0.0;
    	double lon = 0.0;
    	// Two tokens are read as signed decimal lat and lon. Three tokens are rejected.
    	if(tokcnt == 2) {
    	    try {
        		lat = Double.parseDouble(tok[0]);
        		lon = Double.parseDouble(tok[1]);
    	    } catch (NumberFormatException nfx) {
        		throw new BadParameterException("Invalid lat-lon-coord - " + nfx.getMessage());
    	    }
    	}
    	/* If not simple, see if we have something more */
    	else if(tokcnt >= 4) {
    	    int intok = 0;
    	    int idx = 0;
    	    double latlon[] = new double[2];
    	    latlon[0] = latlon[1] = 0.0;
    	    for(int i = 0; i < tokcnt; i++) {
	        	/* If already decoded 2 values */
	        	if(idx > 1) throw new BadParameterException("Invalid lat-lon-coord");
	        	if(tok[i].equals("N") || tok[i].equals("S")) {
	        		if((idx != 0) || (intok == 0)) throw new BadParameterException("Invalid lat-lon-coord");
	        		idx = 1;
	        		intok = 0;
	        		if(tok[i].equals("S")) latlon[0] = -latlon[0];
	        	}
	        	else if(tok[i].equals("E") || tok[i].equals("W")) {
	        		if((idx != 1) || (intok == 0)) throw new BadParameterException("Invalid lat-lon-coord");
	        		idx = 2;
	        		intok = 0;
	        		if(tok[i].equals("W")) latlon[1] = -latlon[1];
	        	}
	        	/* If degrees */
	        	else if(intok == 0) {
	    	    	try {
	    	    		latlon[idx] = Double.parseDouble(tok[i]);
	    	    		intok++;
	    	    	} catch (NumberFormatException nfx) {
	    	    		throw new BadParameterException("Invalid lat-lon-coord - " + nfx.getMessage());
	    	    	}
	    	    }
	    	    else if(intok == 1) {
	    	    	try {
	    	    		latlon[idx] += Double.parseDouble(tok[i])/60.0;
	    	    		intok++;
	    	    	} catch (NumberFormatException nfx) {
	    	    		throw new BadParameterException("Invalid lat-lon-coord - " + nfx.getMessage());
	    	    	}
	    	    }
	    	    else if(intok == 2) {
	    	    	try {
	    	    		latlon[idx] += Double.parseDouble(tok[i])/3600.0;
	    	    		intok++;
	    	    	} catch (NumberFormatException nfx) {
	    	    		throw new BadParameterException("Invalid lat-lon-coord - " + nfx.getMessage());
	    	    	}
	    	    }
	        	else {
	        		throw new BadParameterException("Invalid lat-lon-coord");
	        	}
    	    }
    	    if(idx != 2) throw new BadParameterException("Invalid lat-lon-coord");
    	    lat = latlon[0];
    	    lon = latlon[1];
    	}
    	else {
    	    throw new BadParameterException("Invalid lat-lon-coord");
    	}
    	/* And create tuple to return */
    	LatLon ll = new LatLon();
    	ll.lat = lat; ll.lon = lon;
    	return ll;
    }
    /* Mean earth radius */
    private static final double MSL_RADIUS = 6371000.0;	/* 6,371,000 meters */
    /**
     * Calculate distance (in meters) between WGS84 coordinates 
     * @param l1
     * @param lat2 in degrees
     * @param lon2 in degrees
     * @return meters
     */
    private static double distanceBetween(LatLon l1, double lat2, double lon2) {
    	double lat1 = Math.toRadians(l1.lat);
    	lat2 = Math.toRadians(lat2);
    	double lon1 = Math.toRadians(l1.lon);
    	lon2 = Math.toRadians(lon2);
    	// Spherical law of cosines on a mean-radius sphere. For very small separations acos loses
    	// precision, but the scale here is a 100 m radius.
    	return Math.acos(Math.sin(lat1)*Math.sin(lat2) + Math.cos(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1)) * MSL_RADIUS;
    }
    /**
     * Test for GPS position match
     * @param gps
     */
    private boolean checkGPSPosition(GPS gps) {
    	boolean match = false;
    	/* Get data */
    	GPSData gpsd = gps.getGPSData();
    	if(gpsd != null) {
    		/* Check data - we'll accept any acceptable fixes */
    		GPSData.Fix f = gpsd.getGPSFix();
    		if((f == GPSData.Fix.FIX_2D) || (f == GPSData.Fix.FIX_3D)) {
    			/* Compute lat-lon */
    			double lat = gpsd.getLatitude();
    			double lon = gpsd.getLongitude();
    			/* Three cases: 1-POI, 2 - Rectangle, >2, polygon */
    			if(coordlist.size() == 1) {
    				double dist = distanceBetween(coordlist.get(0), lat, lon);
    				if(dist <= DEFAULT_RADIUS) match = true;
    			}
    			else if(coordlist.size() == 2) {
    				LatLon l1 = coordlist.get(0);
    				LatLon l2 = coordlist.get(1);
    				double minlat = Math.min(l1.lat, l2.lat);
    				double maxlat = Math.max(l1.lat, l2.lat);
    				double minlon = Math.min(l1.lon, l2.lon);
    				double maxlon = Math.max(l1.lon, l2.lon);
    				if((lat >= minlat) && (lat <= maxlat) && (lon >= minlon) && (lon <= maxlon)) {
    					match = true;
    				}
    			}
    			else if(coordlist.size() > 2) {
    		        int c = 0;
	    		    // Even-odd ray casting with lat used as the scan axis. c flips between 0 and
	    		    // -1 at each crossing, so a non-zero value means inside.
	    		    for (int i = 0, j = coordlist.size()-1; i < coordlist.size(); j = i++) {
	    		    	LatLon pi = coordlist.get(i);
	    		    	LatLon pj = coordlist.get(j);
	    		    	if ((((pi.lat < lat) && (pj.lat >= lat)) ||
	    		    		 ((pj.lat < lat) && (pi.lat >= lat))) &&
	    		    		((pi.lon + (((lat - pi.lat) / (pj.lat - pi.lat)) * (pj.lon - pi.lon))) < lon))
	    		    		c = ~c;
	    		    }
	    		    if(c != 0) {
	    		    	match = true;
	    		    }
    			}
    		}
    	}
    	/* Now, see if we have a change of status - if so, release a rule evaluation */
    	boolean change = false;
    	// Only a change in whether a GPS is inside triggers tag re-evaluation, so repeated
    	// position updates inside the area cost nothing.
    	if(match && (!matching_gpsid.contains(gps.getID()))) {
    		matching_gpsid.add(gps.getID());
    		change = true;
    	}
    	else if((!match) && matching_gpsid.contains(gps.getID())) {
    		matching_gpsid.remove(gps.getID());
    		change = true;
    	}
    	/* If change, trigger subscribers */
    	if(change) {
    		LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
    	    /* For each tag, see if tag uses this GPS, and if so, trigger eval with our ID */
	        for(TagType tt : ReaderEntityDirectory.getTagTypes()) {
	        	/* If we have attribute that matters */
	        	int attrib_idx = tt.getTagAttributeIndex("gpsid");
	        	if(attrib_idx < 0) continue;
	            Map<String, TagGroup> tgs = TagGroup.getTagGroupsByTagType(tt);
	            for(TagGroup tg : tgs.values()) {
	                Map<String, Tag> tags = tg.getTags();
	                for(Tag tag : tags.values()) {
	                    Object v = tag.readTagAttribute(attrib_idx);
	                    /* If tag is bound to us */
	                    if((v != null) && (v instanceof String) && (gps.getID().equals(v))) {
	                        eng.triggerRule(tag, this);	/* Trigger evaluation */
	                    }
	                }
	            	// The maps returned by getTagGroupsByTagType and getTags are cleared after
	            	// use, so they must be per-call copies, not live registries.
	            	tags.clear();
	            }
	            tgs.clear();
	        }
    	}
    	return match;
    }
    /**
     * Constructor
     * @param f - factory
     */
    GPSRefLocationRule(LocationRuleFactory f) {
		super(f);
    }

    public void setLocationRuleAttributes(Map<String, Object> attr) throws BadParameterException {
		Object v;
	
		boolean need_reformat = false;
		
	    /* Get confidence */
	    v = attr.get(GPSRefLocationRuleFactory.ATTRIB_MATCHING_CONF);
	    if((v == null) || (!(v instanceof Double))) {
	    	throw new BadParameterException("Matching confidence not set");
	    }
	    double newconf = (Double)v;
	    if((newconf < 0.0) || (newconf > 1.0)) {
	    	throw new BadParameterException("Matching confidence must be between 0.0 and 1.0");
	    }
	
	    /* Get coordinate list */
	    v = attr.get(GPSRefLocationRuleFactory.ATTRIB_COORDLIST);
	    List<LatLon> new_coordlist = null;
	    if(v != null) {
		    if(!(v instanceof List)) {
		    	throw new BadParameterException("Coordinate list wrong type");
		    }
		    new_coordlist = new ArrayList<LatLon>();
		    int doublecnt = 0;
		    Object prevval = null;	/* Previous loose value - first of the pair when doublecnt is even */
		    for(Object o : (List)v) {
		    	// Accepts nested [lat, lon] pairs, a flat run of doubles, or strings that
		    	// parseLatLon understands. Any form other than nested pairs sets need_reformat, so
		    	// the stored attribute is rewritten as nested pairs.
		    	if(o instanceof List) {	/* Picture lat, lon as coordinate tupple */
		    		List<Double> cl = (List<Double>)o;
		    		if(cl.size() != 2) {
		    			throw new BadParameterException("Coordinate list wrong type");
		    		}
		    		LatLon new_l_l = new LatLon();
		    		new_l_l.lat = cl.get(0);
		    		new_l_l.lon = cl.get(1);
		    		new_coordlist.add(new_l_l);
		    	}
		    	else if(o instanceof Double) {
		    		doublecnt++;
	    			if((doublecnt % 2) == 0) {
	    				LatLon new_l_l = new LatLon();
	                	new_l_l.lat = (Double)prevval;
	                	new_l_l.lon = (Double)o;
            			new_coordlist.add(new_l_l);
            			need_reformat = true;
	    			}
	    			prevval = o;
		    	}
	        	else if(o instanceof String) {
	                try {
	                	new_coordlist.add(parseLatLon((String)o));
	                } catch (BadParameterException bpx) {
	                	/* Okay it failed - check if its a double as a string, and if its second
	                	 * in a pair, assume a coordinate list */
	            		doublecnt++;
	            		if((doublecnt % 2) == 0) {
	                		LatLon new_l_l = new LatLon();
	                		try {
	                			if(prevval instanceof String) {
	                				new_l_l.lat = Double.parseDouble((String)prevval);
	                			}
	                			else {
	                				new_l_l.lat = (Double)prevval;
	                			}
	                			if(o instanceof String) {
	                				new_l_l.lon = Double.parseDouble((String)o);
	                			}
	                			else {
	                				new_l_l.lon = (Double)o;
	                			}
	                		} catch (NumberFormatException nfx) {
			                	throw new BadParameterException("Coordinate list wrong format");
	                		}
	                    	new_coordlist.add(new_l_l);
	            		}
	            		prevval = o;
	                }
		    		need_reformat = true;
	        	}
	        	else {
		    		throw new BadParameterException("Coordinate list - wrong type in list");
	        	}
		    }
		    /* If we didn't get even number of values (non POI pairs) */
		    if((doublecnt % 2) != 0) {
	        	throw new BadParameterException("Coordinate list - improper value count in list");
		    }
	    }
	    // Only the factory's empty default (no area yet: nothing matches) may be empty
	    if((new_coordlist == null) || ((coordlist != null) && (new_coordlist.size() < 1))) {
	    	throw new BadParameterException("Coordinate list needs at least one value");
	    }
	    /* Set attributes that we want */
	    coordlist = new_coordlist;
	    match_conf = newconf;
	    /* If the coordinate list needed reformatting, replace it */
	    if(need_reformat) {
	    	List<List<Double>> newval = new ArrayList<List<Double>>();
	    	for(LatLon l : coordlist) {
	    		ArrayList<Double> newv = new ArrayList<Double>(2);	/* Allocate new vector */
	    		newv.add(l.lat);
	    		newv.add(l.lon);
	    		newval.add(newv);
	    	}
	    	// The caller's map is changed in place before the base class stores it.
	    	attr.put(GPSRefLocationRuleFactory.ATTRIB_COORDLIST, newval);
	    }
	    
		/* And let base class handle normal ones */
		super.setLocationRuleAttributes(attr);
    }
    
    public void setRuleEnabled(boolean enable) {
		if (getRuleEnabled() == enable) return;
		/* Do base class actions */
		super.setRuleEnabled(enable);
		/* Get rule engine */
		LocationRuleEngine eng = getLocationRuleFactory().getLocationRuleEngine();
		if (enable) {
	    	/* Set triggers for GPSID tag attribute */
	    	our_attrib_trigger = eng.registerRuleTriggerByTagAttribute(this, "gpsid");
	    	/* Set our GPS listener */
	    	our_gps_listener = new GPSListener();
	    	RangerServer.addGPSStatusListener(our_gps_listener);
	    	/* And initialize GPS matches */
	    	for(GPS gps : ReaderEntityDirectory.getGPSs()) {
	    		checkGPSPosition(gps);
	    	}
		}
		else {
		    // our_attrib_trigger is not cleared here, unlike the listener; the next enable
		    // overwrites it.
		    if(our_attrib_trigger != null) {
		    	our_attrib_trigger.unregisterRuleTrigger(this);
		    }
		    if(our_gps_listener != null) {
		    	RangerServer.removeGPSStatusListener(our_gps_listener);
		    	our_gps_listener = null;
		    }
		}
    }
    public double evaluateRuleForTag(Tag tag, double old_conf) {
    	/* If we've got matching GPS */
		int index = tag.getTagType().getTagAttributeIndex("gpsid");
		if(index < 0) return LocationRule.NOMATCH;
		Object v = tag.readTagAttribute(index);
		if((v == null) || (!(v instanceof String))) return LocationRule.NOMATCH;
		String gpsid = (String)v;
		// A bound GPS that is not in the area gives 0.0 rather than NOMATCH, while an unbound tag
		// gives NOMATCH.
		if(gpsid.length() == 0) return LocationRule.NOMATCH;
		if(matching_gpsid.contains(gpsid)) {
			return match_conf;
		}
		else {
			return 0.0;
		}
    }
}
