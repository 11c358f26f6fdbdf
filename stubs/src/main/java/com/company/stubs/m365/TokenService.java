/*
 * Stand-in for the Microsoft identity platform token endpoint (client-credentials grant) at
 * POST /<tenant>/oauth2/v2.0/token (or /<tenant>/oauth2/token with a "resource" form field). The
 * access token is an HS256 JWT whose "roles" are the tenant data's roles for the resource the scope
 * names: the Graph resource gets graph.roles, the EWS resource (.../full_access_as_app style)
 * ews.roles, the SharePoint resource (or the stand-in's own address, see SharePointService)
 * sharepoint.roles. It also checks the bearer tokens that the Graph and EWS stand-ins receive.
 */
package com.company.stubs.m365;

import com.company.stubs.m365.M365StandIn.Req;
import com.company.stubs.m365.M365StandIn.Res;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class TokenService {

    private static final Pattern TOKEN_PATH = Pattern.compile("^/?([^/]+)/oauth2(/v2\\.0)?/token$");
    private static final long LIFETIME_SECONDS = 3599;

    private final TenantData data;

    TokenService(TenantData data) {
        this.data = data;
    }

    Res handle(Req req) {
        Matcher matcher = TOKEN_PATH.matcher(req.path());
        if (!matcher.matches()) {
            return Res.error(404, "NotFound", "No such endpoint: /" + req.path());
        }
        if (!"POST".equals(req.method())) {
            return Res.error(405, "MethodNotAllowed", "The token endpoint takes POST");
        }
        TenantData.Snapshot tenant = data.snapshot();
        ObjectNode settings = tenant.tenant();
        Map<String, String> form = M365StandIn.parseQuery(new String(req.body(), StandardCharsets.UTF_8));
        if (!tenant.knowsTenant(matcher.group(1))) {
            return oauthError(400, "invalid_request", 90002, "Tenant '" + matcher.group(1) + "' not found.");
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return oauthError(400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + form.get("grant_type") + "'.");
        }
        if (!settings.path("clientId").asText().equals(form.get("client_id"))) {
            return oauthError(400, "unauthorized_client", 700016, "Application with identifier '" + form.get("client_id") + "' was not found in the directory.");
        }
        if (!form.containsKey("client_assertion")) {
            if (!settings.path("clientSecret").asText().equals(form.get("client_secret"))) {
                return oauthError(401, "invalid_client", 7000215, "Invalid client secret provided.");
            }
            if (settings.path("clientSecretExpired").asBoolean()) {
                return oauthError(401, "invalid_client", 7000222, "The provided client secret keys for app '" + form.get("client_id") + "' are expired.");
            }
        }
        String resource = form.containsKey("scope") ? form.get("scope").replaceAll("/\\.default$", "") : form.get("resource");
        JsonNode grant = grantFor(settings, resource, req.base());
        if (grant == null) {
            return oauthError(400, "invalid_resource", 500011, "The resource principal named " + resource + " was not found in the tenant.");
        }
        long now = System.currentTimeMillis() / 1000;
        ObjectNode claims = TenantData.JSON.createObjectNode()
                .put("aud", grant.path("resource").asText())
                .put("iss", "https://sts.windows.net/" + settings.path("tenantId").asText() + "/")
                .put("iat", now).put("nbf", now).put("exp", now + LIFETIME_SECONDS)
                .put("appid", form.get("client_id"))
                .put("tid", settings.path("tenantId").asText())
                .put("uti", UUID.randomUUID().toString());
        claims.set("roles", grant.path("roles").deepCopy());
        ObjectNode body = TenantData.JSON.createObjectNode()
                .put("token_type", "Bearer")
                .put("expires_in", LIFETIME_SECONDS)
                .put("ext_expires_in", LIFETIME_SECONDS)
                .put("access_token", sign(claims));
        return Res.json(200, body);
    }

    /**
     * The graph, ews or sharepoint block of the tenant whose resource the scope names (case and
     * final "/" aside); the stand-in's own address (base) also names the SharePoint resource, as
     * the sites' webUrls point to it.
     */
    private static JsonNode grantFor(ObjectNode settings, String resource, String base) {
        if (resource == null) {
            return null;
        }
        for (String name : List.of("graph", "ews", "sharepoint")) {
            JsonNode grant = settings.path(name);
            if (normalize(grant.path("resource").asText()).equals(normalize(resource))
                    || "sharepoint".equals(name) && grant.isObject() && normalize(base).equals(normalize(resource))) {
                return grant;
            }
        }
        return null;
    }

    private static String normalize(String resource) {
        return resource.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
    }

    JsonNode graphClaims(String authorization) {
        return claims(authorization, "graph");
    }

    /**
     * The claims of a bearer token this endpoint issued for the resource of the tenant data's
     * "graph", "ews" or "sharepoint" block and that has not expired; null otherwise.
     */
    JsonNode claims(String authorization, String grant) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(parts[2].getBytes(StandardCharsets.US_ASCII),
                mac(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        try {
            JsonNode claims = TenantData.JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            String resource = data.snapshot().tenant().path(grant).path("resource").asText();
            boolean valid = normalize(claims.path("aud").asText()).equals(normalize(resource))
                    && claims.path("exp").asLong() > System.currentTimeMillis() / 1000;
            return valid ? claims : null;
        } catch (java.io.IOException | IllegalArgumentException ex) {
            return null;
        }
    }

    private String sign(ObjectNode claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + mac(unsigned);
    }

    /** HS256 with a key made from the tenant id and client secret, so tokens outlive a restart. */
    private String mac(String unsigned) {
        ObjectNode settings = data.snapshot().tenant();
        byte[] key = (settings.path("tenantId").asText() + ":" + settings.path("clientSecret").asText()).getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Res oauthError(int status, String error, long code, String description) {
        ObjectNode body = TenantData.JSON.createObjectNode()
                .put("error", error)
                .put("error_description", "AADSTS" + code + ": " + description);
        body.putArray("error_codes").add(code);
        return Res.json(status, body);
    }
}
