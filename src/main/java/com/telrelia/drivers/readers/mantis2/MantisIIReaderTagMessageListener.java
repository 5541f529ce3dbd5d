package com.telrelia.drivers.readers.mantis2;

/**
 * Receives tag and GPS lines from a reader; a null message signals that the session is closing.
 */
public interface MantisIIReaderTagMessageListener {
	/**
	 * Process reader tag message
	 * @param rs - Reader session supplying message
	 * @param msg - Reader tag message
	 */
	public void processReaderTagMessage(MantisIIReaderSession rs, StringBuilder msg);
	/**
	 * Process reader GPS message
	 * @param rs - Reader session supplying message
	 * @param msg - Reader GPS message
	 */
	public void processReaderGPSMessage(MantisIIReaderSession rs, StringBuilder msg);
}
