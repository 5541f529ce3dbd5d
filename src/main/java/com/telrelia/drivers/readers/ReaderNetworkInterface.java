/*
 * A per-interface view of a reader's network: name, hardware address, up state, IPv4 and IPv6
 * addresses and gateways, and total byte counters.
 */
package com.telrelia.drivers.readers;

public interface ReaderNetworkInterface {
    String getName();
    String getHWAddress();
    boolean isUp();
    String[] getIPv4Addresses();
    String[] getIPv6Addresses();
    String getIPv4Gateway();
    String getIPv6Gateway();
    long getTotalRXBytes();
    long getTotalTXBytes();
}
