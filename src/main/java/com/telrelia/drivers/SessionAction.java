package com.telrelia.drivers;

/**
 * Interface for runnable session action
 */
public interface SessionAction {
	/**
	 * Run requested session action
	 */
	public void runSessionAction();
}
