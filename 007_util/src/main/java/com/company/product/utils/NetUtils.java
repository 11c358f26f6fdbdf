/*
 * Tells whether a host refers to this machine, and picks an IPv4 address of this machine together
 * with its interface name. A failed lookup makes isLocalHost answer false, while getLocalIp
 * rethrows a failure to list the interfaces.
 */
package com.company.product.utils;

import com.company.product.exception.CommonException;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.UtilityClass;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Objects;

@UtilityClass
public final class NetUtils {

    /**
     * Whether the host names this machine (loopback, or an address of a local interface).
     */
    public static boolean isLocalHost(String host) {
        try {
            // A literal address is parsed without a lookup; for a name, only the first resolved
            // address is checked.
            InetAddress address = InetAddress.getByName(host);
            // isAnyLocalAddress matches the wildcard address; any other address counts as local
            // only when one of this machine's interfaces owns it.
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || Objects.nonNull(NetworkInterface.getByInetAddress(address));
        } catch (UnknownHostException | SocketException ex) {
            return false;
        }
    }

    /**
     * The first non-loopback IPv4 address of an active interface, or the loopback address.
     */
    public static LocalIp getLocalIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped, so the loopback address comes
                // only from the fallback below.
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof java.net.Inet4Address) {
                        // The first IPv4 address found is returned, in the order the platform
                        // lists interfaces; IPv6 addresses are passed over.
                        return new LocalIp(address.getHostAddress(), nif.getName());
                    }
                }
            }
            // Reached when no active, non-loopback interface has an IPv4 address; the name "lo" is
            // fixed, not looked up.
            return new LocalIp(InetAddress.getLoopbackAddress().getHostAddress(), "lo");
        } catch (SocketException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * The address as text and the name of the interface that owns it.
     */
    @Getter
    @RequiredArgsConstructor
    public static class LocalIp {
        private final String ip;
        private final String interfaceName;
    }
}
