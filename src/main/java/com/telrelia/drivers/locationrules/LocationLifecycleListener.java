package com.telrelia.drivers.locationrules;

import java.util.Map;

/**
 * Location lifecycle listener - receives events for create, delete, and attributes change
 */
public interface LocationLifecycleListener {
	/**
	 * Location create event
	 * @param loc - location created
	 */
	public void locationLifecycleCreate(Location loc);
	/**
	 * Location delete event
	 * @param loc - location deleted
	 */
	public void locationLifecycleDelete(Location loc);
	/**
	 * Location attibute change event
	 * @param loc - location with new attributes
	 * @param oldattr - attributes before change
	 */
	public void locationLifecycleAttributeChange(Location loc, Map<String,Object> oldattr);
}
