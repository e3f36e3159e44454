/*
 * Stand-in for Google's OAuth2 server, https://accounts.google.com, which no machine here reaches.
 * The tests run it on 127.0.0.1:443, where stubs/hosts points the name; its certificate is in
 * stubs/accounts.google.com.p12, the JVM's key and trust store (pom.xml). Codes and tokens are made
 * per request; a code is taken once.
 */
package com.sysanor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class GoogleOAuth2Stub {

    private static final String ISSUER = "https://accounts.google.com";

    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public GoogleOAuth2Stub() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/.well-known/openid-configuration", exchange -> reply(exchange, 200, "{\"issuer\":\"" + ISSUER + "\","
                + "\"authorization_endpoint\":\"" + ISSUER + "/o/oauth2/v2/auth\",\"token_endpoint\":\"" + ISSUER + "/token\","
                + "\"jwks_uri\":\"" + ISSUER + "/certs\",\"response_types_supported\":[\"code\"],"
                + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}"));
        server.createContext("/o/oauth2/v2/auth", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Hands out a code and redirects at once with 302, with no sign-in or consent page, unlike
     * Google, which asks the user first.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String code = UUID.randomUUID().toString();
        codes.add(code);
        exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = form.get("grant_type");
        String accessToken = "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600";
        // Only the code is checked here. client_id, redirect_uri and the PKCE code_verifier are
        // ignored, whereas Google rejects a request where they do not match.
        if ("authorization_code".equals(grantType) && codes.remove(form.get("code"))) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.add(refreshToken);
            reply(exchange, 200, accessToken + ",\"refresh_token\":\"" + refreshToken + "\"}");
        } else if ("refresh_token".equals(grantType) && refreshTokens.contains(form.get("refresh_token"))) {
            reply(exchange, 200, accessToken + "}");
        } else {
            reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
        }
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
