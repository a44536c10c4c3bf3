/*
 * Maps auth_type to an AuthProvider and validates both configs before returning it, so callers
 * only ever receive a provider whose configuration passed its checks.
 */
package com.brinoro.third_party_tertiary.auth;

import java.util.Properties;

public class AuthProviderFactory {
    public static AuthProvider getAuthProvider(Properties userConfig, Properties vendorConfig) {
        // vendorConfig must be non-null here, because it is read before validateConfig's own null
        // check.
        String authType = vendorConfig.getProperty("auth_type");
        if (authType == null) {
            throw new IllegalArgumentException("Authentication type must be specified in vendorConfig.");
        }

        AuthProvider authProvider;
        // The match is case-sensitive, unlike test_mode, so "basic" falls to the default and
        // throws.
        switch (authType) {
            case "DirectApiKey":
                authProvider = new DirectApiKeyAuthProvider();
                break;
            case "Basic":
                authProvider = new BasicAuthProvider();
                break;
            case "ClientCredentials":
                authProvider = new ClientCredentialsAuthProvider();
                break;
            case "UserCredentials":
                authProvider = new UserCredentialsAuthProvider();
                break;
            default:
                throw new IllegalArgumentException("Invalid authentication type specified in vendorConfig.");
        }

        // Validate the configurations for the chosen AuthProvider
        authProvider.validateConfig(userConfig, vendorConfig);

        return authProvider;
    }
}
