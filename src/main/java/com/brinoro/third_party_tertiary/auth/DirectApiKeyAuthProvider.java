package com.brinoro.third_party_tertiary.auth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Sends the user's api_key unchanged, with no "Bearer " prefix, as a header or a query parameter.
 */
public class DirectApiKeyAuthProvider  extends AuthProvider  {
    @Override
    public HttpURLConnection applyAuth(HttpURLConnection con, Properties userConfig, Properties vendorConfig) throws IOException {
        validateConfig(userConfig, vendorConfig);
        String apiKey = userConfig.getProperty("api_key");

        String headerKey = vendorConfig.getProperty("header_key");
        String queryParamKey = vendorConfig.getProperty("query_param_key");

        // header_key takes precedence. An empty header_key falls through to query_param_key.
        if (headerKey != null && !headerKey.isEmpty()) {
            // If headerKey is provided, use it to set the API Key in the header
            con.setRequestProperty(headerKey, apiKey);
        } else if (queryParamKey != null && !queryParamKey.isEmpty()) {
            // If queryParamKey is provided, use it to set the API Key in the query parameters
            URL originalUrl = con.getURL();
            String url = originalUrl.toString();
            url += (url.contains("?") ? "&" : "?") + queryParamKey + "=" + apiKey;
            URL newUrl = new URL(url);
            // A new connection is opened and settings on the old one are not copied. The key is
            // appended without URL encoding, so Base64 characters '+', '/' and '=' go into the
            // query as they are.
            con = (HttpURLConnection) newUrl.openConnection();
        } else {
            throw new IllegalArgumentException("Either header_key or query_param_key must be provided for DirectApiKey authentication.");
        }

        return con;
    }

    @Override
    public void validateConfig(Properties userConfig, Properties vendorConfig) throws IllegalArgumentException {
        super.validateConfig(userConfig, vendorConfig);

        // Validate mandatory userConfig properties for Direct API Key
        validateRequiredUserProperty(userConfig, "api_key");

        // Check if the vendorConfig contains either 'header_key' or 'query_param_key'
        if (!vendorConfig.containsKey("header_key") && !vendorConfig.containsKey("query_param_key")) {
            throw new IllegalArgumentException("Either 'header_key' or 'query_param_key' must be provided in vendorConfig for Direct API Key authentication.");
        }
    }

}
