package com.telrelia.drivers.readers.mantis2;

/**
 * Receives connection lifecycle and channel diagnostics from a MantisIIReaderSession; the session
 * runs these calls through RangerProcessor actions.
 */
public interface MantisIIReaderSessionHandler {
	/**
	 * Reader session starting connection
	 * @param rs - Reader
	 */
	public void readerSessionStartingConnect(MantisIIReaderSession rs);
	/**
	 * Reader connection completed
	 * @param rs - Reader
	 * @param is_connected : Is connected successfully?
	 */
	public void readerSessionConnectCompleted(MantisIIReaderSession rs, boolean is_connected);
	/**
	 * Reader disconnection complete
	 * @param rs - Reader
	 */
	public void readerSessionDisconnectCompleted(MantisIIReaderSession rs);
	/**
	 * Reader channel diagnostics reported
	 * @param rs - Reader session
	 * @param noise - Noise, negative
	 * @param mps - Message per second count: [1st stage,final stage], or null
	 * @param tagdb - Tag database usage % (0-100), or -1
	 */
	public void readerSesssionChannelDiag(MantisIIReaderSession rs, int[] noise, int[] mps, int tagdb);
}
