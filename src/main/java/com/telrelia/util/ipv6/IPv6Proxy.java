package com.telrelia.util.ipv6;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * IPv6Proxy - proxy control for proxy server (IPv6->IPv4 proxy)
 */
public class IPv6Proxy {
    static {
        // A load failure is ignored here. Each method then catches UnsatisfiedLinkError, so
        // without the library, registration does nothing and lookups return null.
        try {
            System.loadLibrary("rfcIPv6ProxyJNI");
        } catch (UnsatisfiedLinkError ule) {}
    }
    /**
     * Register port with IPv6 Proxy 
     * @param port - port to proxy (ipv4)
     */
    public static void registerPort(int port) {
        try {
            doRegisterPort(port);
        } catch (UnsatisfiedLinkError ule) {}
    }
    /**
     * Unregister port with IPv6 Proxy
     * @param port - port to proxy (ipv4)
     */
    public static void unregisterPort(int port) {
        try {
            doUnregisterPort(port);
        } catch (UnsatisfiedLinkError ule) {}
    }
    /**
     * Request registered IPv6 proxy for given inetsocketaddress
     * @param inaddr - IPv6 socket address being accessed
     * @return IPv4 socket address for proxy to inetaddr, or null if none
     */
    public static InetSocketAddress requestIPv6Proxy(InetSocketAddress inaddr) {
        InetAddress in = inaddr.getAddress();
        // Only resolved IPv6 addresses are looked up. IPv4 or unresolved addresses give null.
        if((in != null) && (in instanceof Inet6Address)) {
            try {
                int proxy = doRequestIPv6Proxy(in.getAddress(), inaddr.getPort());
                // A negative result means no proxy is registered. Otherwise it is a port on the
                // IPv4 loopback.
                if(proxy < 0)
                    return null;
                return new InetSocketAddress("127.0.0.1", proxy);
            } catch (UnsatisfiedLinkError ule) {}
        }
        return null;
    }

    private static native void doRegisterPort(int port);
    private static native void doUnregisterPort(int port);
    private static native int doRequestIPv6Proxy(byte[] address, int port);
};
