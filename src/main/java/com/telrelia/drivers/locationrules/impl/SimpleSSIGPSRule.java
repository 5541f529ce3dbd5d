/*
 * Adds a GPS target to the SSI location rule, kept in one field that the setter replaces and the
 * getter returns as is.
 */
package com.telrelia.drivers.locationrules.impl;

import com.telrelia.drivers.locationrules.GPSRule;
import com.telrelia.drivers.readers.GPS;

public class SimpleSSIGPSRule extends SimpleSSILocationRule implements GPSRule {

    private GPS gps;
    	
	public SimpleSSIGPSRule() {
		super(null);
	}
	
	public GPS getRuleTargetGPS() {
		return gps;
	}

	/* Set target GPS for rule */
	public void setRuleTargetGPS(GPS ourgps) {
		// With no null check, passing null clears the target.
		gps = ourgps;
	}

}
