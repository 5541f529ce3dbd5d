/*
 * Takes one text message to send over a serial link.
 */
package com.telrelia.drivers.readers;

public interface SerialSender {
	void sendSerialMessage(String message);
}
