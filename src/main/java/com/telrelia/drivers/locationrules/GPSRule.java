package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.readers.GPS;

/**
 * GPS target location rule - normal rule, but is bound to GPS with which it operates
 */
public interface GPSRule extends LocationRule {
	/**
	 * Get target GPS for rule
	 * @return target GPS
	 */
	public GPS getRuleTargetGPS();
	/**
	 * Set target GPS for rule
	 * @param gps - target GPS
	 */
	public void setRuleTargetGPS(GPS gps);

}
