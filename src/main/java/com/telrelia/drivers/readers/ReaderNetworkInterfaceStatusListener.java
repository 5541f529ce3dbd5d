/*
 * Receives the array of network interfaces reported for a reader.
 */
package com.telrelia.drivers.readers;

public interface ReaderNetworkInterfaceStatusListener {
	void readerNetworkInterfaceResponse(Reader reader, ReaderNetworkInterface[] nis);
}
