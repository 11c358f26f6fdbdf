/*
 * Decides whether a public image URL taken from a chat message may be fetched anonymously: only
 * http and https URLs with a host, and only hosts whose addresses are public (no loopback,
 * private, link-local, shared, multicast or unspecified address), so a message cannot make the
 * backup reach into the network it runs in. Every check returns the refusal reason, or empty
 * when the URL is accepted.
 */
package com.company.office365.teams.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Optional;

public final class PublicImageUrlPolicy {

    /**
     * Resolves a host name to the addresses a connection would use.
     */
    @FunctionalInterface
    public interface Resolver {
        InetAddress[] resolve(String host) throws UnknownHostException;
    }

    /**
     * Looks up nothing: an address literal gives its address, a name gives none, so only literal
     * hosts are judged (names are judged when they are resolved for the connection).
     */
    public static final Resolver LITERALS_ONLY = host -> isAddressLiteral(host)
            ? new InetAddress[]{InetAddress.getByName(host)}
            : new InetAddress[0];

    private PublicImageUrlPolicy() {
    }

    public static Optional<String> check(String url, Resolver resolver) {
        if (url == null || url.isBlank()) {
            return Optional.of("empty URL");
        }
        final URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException ex) {
            return Optional.of("malformed URL");
        }
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return Optional.of("scheme \"" + scheme + "\" is not allowed");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            return Optional.of("no host");
        }
        return checkHost(uri.getHost(), resolver);
    }

    public static Optional<String> checkHost(String host, Resolver resolver) {
        if (host == null || host.isEmpty()) {
            return Optional.of("no host");
        }
        // URI keeps the brackets of an IPv6 literal.
        final String name = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        final String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals("localhost") || lower.endsWith(".localhost")) {
            return Optional.of("host \"" + host + "\" is local");
        }
        final InetAddress[] addresses;
        try {
            addresses = resolver.resolve(name);
        } catch (UnknownHostException ex) {
            return Optional.of("host \"" + host + "\" cannot be resolved");
        }
        if (addresses == null) {
            return Optional.empty();
        }
        for (InetAddress address : addresses) {
            if (!isPublic(address)) {
                return Optional.of("address " + address.getHostAddress() + " of \"" + host + "\" is not public");
            }
        }
        return Optional.empty();
    }

    /**
     * Escapes a value for a double- or single-quoted HTML attribute.
     */
    public static String escapeAttribute(String value) {
        if (value == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isAddressLiteral(String host) {
        return host.indexOf(':') >= 0 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        final byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            final int first = bytes[0] & 0xff;
            final int second = bytes[1] & 0xff;
            // 0.0.0.0/8, shared 100.64.0.0/10, 192.0.0.0/24 and 240.0.0.0/4 (including broadcast)
            return first != 0 && !(first == 100 && second >= 64 && second < 128)
                    && !(first == 192 && second == 0 && (bytes[2] & 0xff) == 0) && first < 240;
        }
        if (address instanceof Inet6Address) {
            // unique local fc00::/7
            return (bytes[0] & 0xfe) != 0xfc;
        }
        return true;
    }
}
