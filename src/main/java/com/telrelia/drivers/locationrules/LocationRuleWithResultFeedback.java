package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.readers.Tag;

/**
 * Location rule that accepts results for rule
 */
public interface LocationRuleWithResultFeedback extends LocationRule {
	/**
	 * Report location result for tag
	 * @param tag - tag observed
	 * @param nullLocation - null location
	 * @param confidence - provided confidence
	 * @return adjusted confidence
	 */
	public double reportLocationResult(Tag tag, Location nullLocation, double confidence);

}
