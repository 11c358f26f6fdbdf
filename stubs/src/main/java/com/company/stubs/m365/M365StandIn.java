/*
 * Stand-in for Microsoft 365 (the Entra ID token endpoint and Microsoft Graph v1.0/beta) on one
 * localhost HTTP port. Usage: M365StandIn <port> <tenant data folder>. Requests to
 * /<tenant>/oauth2/... go to the token endpoint, /v1.0/... and /beta/... to Graph,
 * /EWS/Exchange.asmx and /autodiscover/autodiscover.svc to EWS (see EwsService), /drive-download/...
 * and /drive-upload/... to the drive items' download and upload URLs (see DriveService), <site
 * path>/_api/... to SharePoint REST (see SharePointService); the answers are
 * computed from the tenant data folder (see TenantData) and the request.
 */
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class M365StandIn implements AutoCloseable {

    /**
     * One request as the handlers see it: version is "v1.0" or "beta" (null for the token
     * endpoint), path is the rest after the version without a leading slash, query keys and values
     * are decoded, header names are lower case, base is "http://host:port".
     */
    record Req(String method, String version, String path, Map<String, String> query,
               Map<String, List<String>> headers, byte[] body, String base) {

        String param(String name) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        String header(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() ? null : String.join(", ", values);
        }
    }

    record Res(int status, String contentType, byte[] body, Map<String, String> headers) {

        static Res json(int status, JsonNode node) {
            return new Res(status, "application/json", node.toString().getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Res bytes(String contentType, byte[] body) {
            return new Res(200, contentType, body, Map.of());
        }

        /** The Graph error envelope. */
        static Res error(int status, String code, String message) {
            ObjectNode root = TenantData.JSON.createObjectNode();
            root.putObject("error").put("code", code).put("message", message);
            return json(status, root);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public M365StandIn(int port, Path dataDir) throws IOException {
        TenantData data = new TenantData(dataDir);
        TokenService tokens = new TokenService(data);
        EwsStore changes = new EwsStore();
        GraphService graph = new GraphService(data, tokens, changes);
        EwsService ews = new EwsService(data, tokens, changes);
        SharePointService sharePoint = new SharePointService(tokens, graph.sharePoint);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                Req req = read(exchange);
                Res res;
                try {
                    // optional "responseDelayMillis" in tenant.json: a slow tenant (a backup that runs long enough to cancel)
                    Thread.sleep(data.snapshot().tenant().path("responseDelayMillis").asLong(0));
                    res = EwsService.serves(req) ? ews.handle(req) : SharePointService.serves(req) ? sharePoint.handle(req)
                            : DriveService.servesRaw(req) ? graph.raw(req)
                            : req.version() == null ? tokens.handle(req) : graph.handle(req);
                } catch (RuntimeException | InterruptedException ex) {
                    res = Res.error(500, "InternalServerError", String.valueOf(ex));
                }
                write(exchange, res);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static Req read(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String path = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
        String version = null;
        for (String candidate : List.of("v1.0", "beta")) {
            if (path.equals(candidate) || path.startsWith(candidate + "/")) {
                version = candidate;
                path = path.substring(Math.min(path.length(), candidate.length() + 1));
            }
        }
        Map<String, List<String>> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(Locale.ROOT), values));
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return new Req(exchange.getRequestMethod().toUpperCase(Locale.ROOT), version, decode(path.replace("+", "%2B")),
                parseQuery(exchange.getRequestURI().getRawQuery()), headers, body, "http://" + host);
    }

    private static void write(HttpExchange exchange, Res res) throws IOException {
        res.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (res.contentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", res.contentType());
        }
        exchange.sendResponseHeaders(res.status(), res.body().length == 0 ? -1 : res.body().length);
        if (res.body().length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(res.body());
            }
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return value;
        }
    }

    /** Splits a path into its non-empty segments. */
    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: M365StandIn <port> <tenant data folder>");
            System.exit(2);
        }
        M365StandIn standIn = new M365StandIn(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Microsoft 365 stand-in on http://127.0.0.1:" + standIn.getPort() + " with tenant " + args[1]);
    }
}
