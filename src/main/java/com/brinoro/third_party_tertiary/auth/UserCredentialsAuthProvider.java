/*
 * Gets a bearer token on every applyAuth call by sending a POST to base_url plus
 * token_generation_endpoint. The user's username and password are sent only as a Basic
 * Authorization header, with no body. The token is taken from the 200 response by AuthTokenHelper
 * using token_access_key (default "token"). It is then attached to the upload connection as a
 * header or, when no header key is set, as a query parameter.
 */
package com.brinoro.third_party_tertiary.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Properties;

public class UserCredentialsAuthProvider extends AuthProvider {
    @Override
    public HttpURLConnection applyAuth(HttpURLConnection con, Properties userConfig, Properties vendorConfig) throws IOException {
        validateConfig(userConfig, vendorConfig);
        // A new token is requested on each call; nothing is cached between uploads.
        String token = generateToken(userConfig, vendorConfig);

        String headerKey = vendorConfig.getProperty("header_key");
        String queryParamKey = vendorConfig.getProperty("query_param_key");

        // header_key wins when both keys are set, and the value sent is "Bearer " followed by the
        // token.
        if (headerKey != null && !headerKey.isEmpty()) {
            // If headerKey is provided, use it to set the token in the header
            con.setRequestProperty(headerKey, "Bearer " + token);
        } else if (queryParamKey != null && !queryParamKey.isEmpty()) {
            // If queryParamKey is provided, use it to set the token in the query parameters
            URL originalUrl = con.getURL();
            String url = originalUrl.toString();
            // The token is appended unencoded, with "?" or "&" chosen by whether the URL already
            // has a query, so ".../upload?a=1" becomes ".../upload?a=1&k=T".
            url += (url.contains("?") ? "&" : "?") + queryParamKey + "=" + token;
            URL newUrl = new URL(url);
            // The returned connection is new, so headers or a method set on the caller's
            // connection are not carried over.
            con = (HttpURLConnection) newUrl.openConnection();
        } else {
            throw new IllegalArgumentException("Either header_key or query_param_key must be provided for UserCredentials authentication.");
        }
        // Callers must use this return value, because it differs from the argument in the
        // query-parameter case.
        return con;
    }

    private String generateToken(Properties userConfig, Properties vendorConfig) throws IOException {
        String username = userConfig.getProperty("username");
        String password = userConfig.getProperty("password");
        String tokenEndpoint = vendorConfig.getProperty("token_generation_endpoint");
        // Falls back to the key "token" when token_access_key is absent.
        String tokenKey = vendorConfig.getProperty("token_access_key", "token");

        String base_url = vendorConfig.getProperty("base_url");
        String contentType = vendorConfig.getProperty("content_type");

        // base_url and the endpoint are concatenated directly, so one of them must contain the
        // joining slash.
        HttpURLConnection con = (HttpURLConnection) new URL(base_url+tokenEndpoint).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // No body is written; content_type is only declared in the header and is not validated, so
        // it may be null.
        con.setRequestProperty("Content-Type", contentType);

        // Encode username and password for Basic Auth
        String auth = username + ":" + password;
        // Standard Base64, as HTTP Basic requires, the same header BasicAuthProvider sends.
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());

        // The user's own credentials authenticate the token request, in the same header format
        // BasicAuthProvider sends.
        con.setRequestProperty("Authorization", "Basic " + encodedAuth);

        // getResponseCode sends the request and reads the status.
        int responseCode = con.getResponseCode();
        // Only 200 counts as success; any other code becomes an IOException carrying the code.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined without separators before the token is extracted.
                    response.append(inputLine);
                }
                String tokenResponse = response.toString();
                //now extract token
                return AuthTokenHelper.extractTokenFromResponse(tokenResponse, tokenKey);
            } catch (IOException e) {
                throw new IOException("Error reading response from token generation endpoint: " + e.getMessage(), e);
            }
        } else {
            throw new IOException("Failed to generate token. Response code: " + responseCode);
        }
    }

    @Override
    public void validateConfig(Properties userConfig, Properties vendorConfig) throws IllegalArgumentException {
        // The shared vendor checks run first. Then the user credentials and the token endpoint are
        // required, because generateToken needs all three.
        super.validateConfig(userConfig, vendorConfig);

        // User config
        validateRequiredUserProperty(userConfig, "username");
        validateRequiredUserProperty(userConfig, "password");

        // Vendor config
        validateRequiredProperty(vendorConfig, "token_generation_endpoint");
    }
}
