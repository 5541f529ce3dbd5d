package com.telrelia.drivers;

/**
 * This interface holds the settings for sessions based on serial ports
 * (baud rate, data bits and parity).
 */
public interface SerialPortSession {
	/**
	 * Parity none (8N1)
	 */
	public static final int PARITY_NONE = 0;
	/**
	 * Parity even (8E1)
	 */
	public static final int PARITY_EVEN = 1;
	/**
	 * Parity odd (8O1)
	 */
	public static final int PARITY_ODD = 2;

	/**
	 * Set baud rate for serial port.
	 * @param baud - baud rate (300, 1200, 9600, 19200, etc).
	 */
	public void setBaudRate(int baud);
	/**
	 * Get baud rate for serial port.
	 * @return baud - baud rate (300, 1200, 9600, 19200, etc).
	 */
	public int getBaudRate();
	/**
	 * Set data bits for serial port.
	 * @param bits - data bits (8, 7, etc).
	 */
	public void setDataBits(int bits);
	/**
	 * Get data bits for serial port.
	 * @return databits - data bits (8, 7, etc).
	 */
	public int getDataBits();
	/**
	 * Set parity for serial port (parity determines formatting
	 * of byte on the connection -- 8N1, 8O1, etc).
	 * @param parity - parity (PARITY_NONE, PARITY_ODD, or PARITY_EVEN).
	 */
	public void setParity(int parity);
	/**
	 * Get parity for serial port (parity determines formatting
	 * of byte on the connection -- 8N1, 8O1, etc).
	 * @return parity - parity (PARITY_NONE, PARITY_ODD, or PARITY_EVEN).
	 */
	public int getParity();
}
