/*
 * Adds an HTTP Basic Authorization header built from the username and password in userConfig,
 * after checking the shared vendor keys and both user keys.
 */
package com.brinoro.third_party_tertiary.auth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Base64;
import java.util.Properties;

public class BasicAuthProvider extends AuthProvider {
    @Override
    public HttpURLConnection applyAuth(HttpURLConnection con, Properties userConfig, Properties vendorConfig) throws IOException {
        validateConfig(userConfig, vendorConfig);
        String username = userConfig.getProperty("username");
        String password = userConfig.getProperty("password");
        // For example, username "a" and password "b" give "a:b", which encodes to "YTpi" and is
        // sent as "Basic YTpi".
        String auth = username + ":" + password;
        // Standard Base64, as in the token providers' requests. The bytes use the platform default
        // charset.
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        // The header is set on the caller's own connection, so it must not have connected yet.
        con.setRequestProperty("Authorization", "Basic " + encodedAuth);
        return con;
    }

    @Override
    public void validateConfig(Properties userConfig, Properties vendorConfig) throws IllegalArgumentException {
        // Vendor keys are checked before user keys, so a config missing both reports the vendor
        // problem first.
        super.validateConfig(userConfig, vendorConfig);

        //mandatory userConfig properties
        validateRequiredUserProperty(userConfig, "username");
        validateRequiredUserProperty(userConfig, "password");
    }
}
