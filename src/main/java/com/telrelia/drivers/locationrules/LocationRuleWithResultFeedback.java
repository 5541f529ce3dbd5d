package com.telrelia.drivers.locationrules;

import com.telrelia.drivers.readers.Tag;

/**
 * Location rule that accepts results for rule
 */
public interface LocationRuleWithResultFeedback extends LocationRule {
	/**
	 * Report location result for tag
	 * @param tag - tag observed
	 * @param location - location the tag was matched to (null if none)
	 * @param confidence - provided confidence
	 * @return adjusted confidence
	 */
	public double reportLocationResult(Tag tag, Location location, double confidence);

}
