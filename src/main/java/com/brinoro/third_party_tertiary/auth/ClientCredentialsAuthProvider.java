/*
 * Gets a bearer token for each applyAuth call and attaches it to the upload connection. The token
 * request is a POST to base_url plus token_generation_endpoint, authenticated by Basic with
 * client_key:client_secret. Its body carries the user's username, password and grant_type as JSON
 * or form data, depending on content_type. The token is read from the 200 response by
 * AuthTokenHelper using token_access_key, then placed in a header or, if no header key is set, in
 * a query parameter.
 */
package com.brinoro.third_party_tertiary.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Properties;

public class ClientCredentialsAuthProvider extends AuthProvider {
    @Override
    public HttpURLConnection applyAuth(HttpURLConnection con, Properties userConfig, Properties vendorConfig) throws IOException {
        // Validation happens before any network call, so a bad config never reaches the token
        // endpoint.
        validateConfig(userConfig, vendorConfig);
        String token = generateToken(userConfig, vendorConfig);

        String headerKey = vendorConfig.getProperty("header_key");
        String queryParamKey = vendorConfig.getProperty("query_param_key");

        // header_key takes priority when both keys are set, and its value is "Bearer " followed by
        // the token.
        if (headerKey != null && !headerKey.isEmpty()) {
            // Set token in header if headerKey is provided
            con.setRequestProperty(headerKey, "Bearer " + token);
        } else if (queryParamKey != null && !queryParamKey.isEmpty()) {
            // Set token in query if queryParamKey is provided
            URL originalUrl = con.getURL();
            String url = originalUrl.toString();
            // The token is appended without URL encoding. For example, ".../upload" becomes
            // ".../upload?k=T", while ".../upload?a=1" becomes ".../upload?a=1&k=T".
            url += (url.contains("?") ? "&" : "?") + queryParamKey + "=" + token;
            URL newUrl = new URL(url);
            // A fresh connection replaces the caller's, so any method or headers set on the
            // original are not on this one; the caller must configure the returned object.
            con = (HttpURLConnection) newUrl.openConnection();
        } else {
            // Reached when both keys are absent or empty.
            throw new IllegalArgumentException("Either header_key or query_param_key must be provided for ClientCredentials authentication.");
        }

        return con;
    }

    private String generateToken(Properties userConfig, Properties vendorConfig) throws IOException {
        String clientKey = vendorConfig.getProperty("client_key");
        String clientSecret = vendorConfig.getProperty("client_secret");
        String tokenEndpoint = vendorConfig.getProperty("token_generation_endpoint");
        // Falls back to the key "token" when token_access_key is not set.
        String tokenKey = vendorConfig.getProperty("token_access_key", "token");
        String grantType = vendorConfig.getProperty("grant_type");
        // content_type is not required by validation but must be set, because the checks below
        // dereference it and accept only JSON or form encoding.
        String contentType = vendorConfig.getProperty("content_type");

        String username = userConfig.getProperty("username");
        String password = userConfig.getProperty("password");

        String baseUrl = vendorConfig.getProperty("base_url");
        // The client key and secret authenticate the request in the header, while the user's
        // credentials travel in the body.
        String auth = clientKey + ":" + clientSecret;
        // Standard Base64, as HTTP Basic requires.
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());

        //creating connection object to generate token
        URL url = new URL(baseUrl + tokenEndpoint);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", contentType);
        con.setRequestProperty("Authorization", "Basic " + encodedAuth);
        // Output must be enabled before getOutputStream can be used to send the body.
        con.setDoOutput(true);

        byte[] payload = null;

        if (contentType.equalsIgnoreCase("application/json")){
            // For example, username a"b produces {"username":"a\"b", ...}, keeping the JSON valid.
            payload = String.format("{\"username\":\"%s\",\"password\":\"%s\", \"grant_type\":\"%s\"}", jsonEscape(username), jsonEscape(password),jsonEscape(grantType)).getBytes();
        }else if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
            // Values are URL-encoded, so "a b" is sent as "a+b" and "&" cannot split a field.
            payload = String.format("username=%s&password=%s&grant_type=%s", formEncode(username), formEncode(password),formEncode(grantType)).getBytes();
        } else {
            throw new IllegalArgumentException("Unsupported content type: " + contentType);
        }
        con.getOutputStream().write(payload);

        con.getOutputStream().flush();
        // The body is flushed and closed before getResponseCode, which completes the request and
        // reads the status.
        con.getOutputStream().close();

        int responseCode = con.getResponseCode();

        // Only status 200 is accepted; any other code, including other 2xx codes, throws
        // IOException.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line response reaches the token
                    // parser as one joined string.
                    response.append(inputLine);
                }
                String tokenResponse = response.toString();
                return  AuthTokenHelper.extractTokenFromResponse(tokenResponse, tokenKey);
            } catch (IOException e) {
                throw new IOException("Error reading response from token generation endpoint: " + e.getMessage(), e);
            }
        } else {
            throw new IOException("Failed to generate token. Response code: " + responseCode);
        }
    }

    // Escapes a value for embedding inside a JSON string literal
    private static String jsonEscape(String value) {
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled. A
        // null value stays null, and String.format then writes the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // Encodes a value for a form-urlencoded body
    private static String formEncode(String value) throws UnsupportedEncodingException {
        // A null value becomes the text "null" in the form body. Other values are encoded as
        // UTF-8.
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    @Override
    public void validateConfig(Properties userConfig, Properties vendorConfig) throws IllegalArgumentException {
        // Adds the three keys the token request needs. content_type and grant_type are not checked
        // here.
        super.validateConfig(userConfig, vendorConfig);
        //validate mandatory vendorConfig properties
        validateRequiredProperty(vendorConfig, "client_key");
        validateRequiredProperty(vendorConfig, "client_secret");
        validateRequiredProperty(vendorConfig, "token_generation_endpoint");
    }
}
