/*
 * Signs a user in to SharePoint Online with the claims-based sign-in: the security token service
 * issues a token for the tenant host (WS-Trust request with name and password), and the host's
 * sign-in form turns it into the FedAuth and rtFa cookies. The cookies are kept per host.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.ApplicationContextProvider;
import com.company.office365.sharepoint.gate.SharePointApiAccessTokenGate;
import com.company.product.exception.CommonException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * One instance serves every host: cookies are cached per host, and a sign-in runs only when none
 * is stored or a new one is forced.
 */
public class SharePointApiAccessTokenGateImpl implements SharePointApiAccessTokenGate {

    /**
     * Names the application property that can replace the default token service address.
     */
    private static final String STS_URL_PROPERTY = "sharepoint.sts.url";
    private static final String DEFAULT_STS_URL = "https://login.microsoftonline.com/extSTS.srf";
    /**
     * Takes the text between the opening and closing BinarySecurityToken tags, that is, the issued
     * token as it stands in the XML reply.
     */
    private static final Pattern BINARY_SECURITY_TOKEN = Pattern.compile("<wsse:BinarySecurityToken[^>]*>([^<]+)</wsse:BinarySecurityToken>");
    /**
     * Matches only a Set-Cookie value that begins with FedAuth= or rtFa=, and captures the name
     * and the value up to the first semicolon, leaving the cookie attributes out.
     */
    private static final Pattern COOKIE = Pattern.compile("^(FedAuth|rtFa)=([^;]*)");
    /**
     * The placeholders are filled in this order: the token service address for a:To, the user
     * name, the password, and the host that the token applies to.
     */
    private static final String REQUEST_SECURITY_TOKEN = """
            <s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:a="http://www.w3.org/2005/08/addressing" \
            xmlns:u="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd">\
            <s:Header><a:Action s:mustUnderstand="1">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>\
            <a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>\
            <a:To s:mustUnderstand="1">%s</a:To>\
            <o:Security s:mustUnderstand="1" xmlns:o="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd">\
            <o:UsernameToken><o:Username>%s</o:Username><o:Password>%s</o:Password></o:UsernameToken></o:Security></s:Header>\
            <s:Body><t:RequestSecurityToken xmlns:t="http://schemas.xmlsoap.org/ws/2005/02/trust">\
            <wsp:AppliesTo xmlns:wsp="http://schemas.xmlsoap.org/ws/2004/09/policy"><a:EndpointReference>\
            <a:Address>https://%s/</a:Address></a:EndpointReference></wsp:AppliesTo>\
            <t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>\
            <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>\
            <t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>\
            </t:RequestSecurityToken></s:Body></s:Envelope>""";

    /**
     * Keyed by host alone; the pair holds FedAuth on the left and rtFa on the right.
     */
    private final Map<String, Pair<String, String>> accessTokens = new ConcurrentHashMap<>();

    @Override
    public Pair<String, String> getAccessToken(String username, String password, String domain, boolean force) {
        Pair<String, String> accessToken = accessTokens.get(domain);
        // Two threads that miss at once both sign in; the pair put last stays in the map.
        if (force || Objects.isNull(accessToken)) {
            accessToken = signIn(username, password, domain);
            accessTokens.put(domain, accessToken);
        }
        return accessToken;
    }

    @Override
    public void clearDataCache() {
        // Drops the cookies of every host, so the next call for any host signs in again.
        accessTokens.clear();
    }

    private Pair<String, String> signIn(String username, String password, String domain) {
        // The property overrides the default service address; the same value also goes into the
        // request's a:To header.
        String stsUrl = ApplicationContextProvider.getProperty(STS_URL_PROPERTY, String.class, DEFAULT_STS_URL);
        // Redirects are not followed, so the Set-Cookie headers read below come from the host's
        // own sign-in reply and not from a page it redirects to.
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(SharePointOnlineUtils.createLongRequestConfig())
                .disableRedirectHandling()
                .build()) {
            HttpPost tokenRequest = new HttpPost(stsUrl);
            // Name and password are XML-escaped so that characters such as & or < cannot break the
            // envelope; the host goes into the AppliesTo address as it is.
            tokenRequest.setEntity(new StringEntity(String.format(REQUEST_SECURITY_TOKEN, stsUrl,
                    StringEscapeUtils.escapeXml10(username), StringEscapeUtils.escapeXml10(password), domain),
                    ContentType.create("application/soap+xml", StandardCharsets.UTF_8)));
            String securityToken;
            try (CloseableHttpResponse response = client.execute(tokenRequest)) {
                String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                Matcher matcher = BINARY_SECURITY_TOKEN.matcher(body);
                // A reply with no token, whatever its status, counts as refused, and its body is
                // not passed on.
                if (!matcher.find()) {
                    throw CommonException.build("Sign-in of \"%s\" to \"%s\" was refused", username, domain);
                }
                // The token is XML-escaped inside the reply, so it is unescaped before it is
                // posted as it is.
                securityToken = StringEscapeUtils.unescapeXml(matcher.group(1));
            }

            HttpPost signInRequest = new HttpPost("https://" + domain + "/_forms/default.aspx?wa=wsignin1.0");
            // The token itself is the whole form body of the sign-in request.
            signInRequest.setEntity(new StringEntity(securityToken, ContentType.APPLICATION_FORM_URLENCODED));
            String fedAuth = null;
            String rtFa = null;
            try (CloseableHttpResponse response = client.execute(signInRequest)) {
                // When a cookie name appears twice, the later header wins; headers for other
                // cookies are ignored.
                for (Header header : response.getHeaders("Set-Cookie")) {
                    Matcher matcher = COOKIE.matcher(header.getValue());
                    if (matcher.find()) {
                        if (matcher.group(1).equals("FedAuth")) {
                            fedAuth = matcher.group(2);
                        } else {
                            rtFa = matcher.group(2);
                        }
                    }
                }
            }
            // Both cookies are required; a reply that sets only one of them fails, and nothing is
            // cached for the host.
            if (Objects.isNull(fedAuth) || Objects.isNull(rtFa)) {
                throw CommonException.build("\"%s\" gave no session cookies for \"%s\"", domain, username);
            }
            return Pair.of(fedAuth, rtFa);
        } catch (IOException e) {
            // Failures to connect or to read either reply come out as CommonException; the client
            // is closed by the try-with-resources first.
            throw CommonException.build(e);
        }
    }
}
