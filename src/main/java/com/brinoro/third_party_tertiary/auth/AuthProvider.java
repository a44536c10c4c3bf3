/*
 * Base type for strategies that attach credentials to an HttpURLConnection. validateConfig checks
 * the vendor keys every auth type needs and the extra rules tied to test_mode. Subclasses override
 * it, call this version first, and then use the two helpers to require their own keys, each
 * failure being an IllegalArgumentException that names the key.
 */
package com.brinoro.third_party_tertiary.auth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

public abstract class AuthProvider {
    /**
     * Implementations may return a different connection from the one passed in, so callers must
     * keep using the returned object.
     */
    public abstract HttpURLConnection applyAuth(HttpURLConnection con, Properties userConfig, Properties vendorConfig) throws IOException;

    // Common validation method for each AuthProvider
    void validateConfig(Properties userConfig, Properties vendorConfig) throws IllegalArgumentException {
        // The null check comes before isEmpty so a null config gets a message instead of a
        // NullPointerException.
        if (vendorConfig == null) {
            throw new IllegalArgumentException("Vendor config cannot be null");
        } else if (vendorConfig.isEmpty()) {
            throw new IllegalArgumentException("Vendor config cannot be empty");
        }
        // Validate mandatory config properties
        validateRequiredProperty(vendorConfig, "base_url");
        validateRequiredProperty(vendorConfig, "upload_endpoint");
        validateRequiredProperty(vendorConfig, "upload_content_type");
        // auth_type is required again here even though the factory already branched on it, because
        // subclasses also call this through applyAuth.
        validateRequiredProperty(vendorConfig, "auth_type");
        validateRequiredProperty(vendorConfig, "test_mode");

        String testMode = vendorConfig.getProperty("test_mode");
        // test_mode is compared case-insensitively. Values other than Test_Endpoint and Auth, such
        // as Dummy_Upload, pass without any extra checks.
        if ("Test_Endpoint".equalsIgnoreCase(testMode)) {
            validateRequiredProperty(vendorConfig, "test_endpoint");

            //no need to validate any other property

        } else if ("Auth".equalsIgnoreCase(testMode)) {
            //Make sure it's auth_type is ClientCredentials or UserCredentials

            String authType = vendorConfig.getProperty("auth_type");
            // For example, auth_type "Basic" combined with test_mode "Auth" is rejected here.
            if (!"ClientCredentials".equalsIgnoreCase(authType) && !"UserCredentials".equalsIgnoreCase(authType)) {
                throw new IllegalArgumentException("For 'Auth' test mode, 'auth_type' must be either 'ClientCredentials' or 'UserCredentials'.");
            }
        }
    }

    // Validation method for required properties in vendorConfig
    protected void validateRequiredProperty(Properties properties, String key) throws IllegalArgumentException {
        // Properties.getProperty returns null for a non-String value even when containsKey is
        // true. The trim check also rejects a value made only of spaces.
        if (!properties.containsKey(key) || properties.getProperty(key) == null || properties.getProperty(key).trim().isEmpty()) {
            throw new IllegalArgumentException("Vendor configuration must contain '" + key + "'.");
        }
    }

    // Validation method for required properties in userConfig
    protected void validateRequiredUserProperty(Properties properties, String key) throws IllegalArgumentException {
        // Unlike the vendor helper, a null properties object is reported as a missing key instead
        // of being dereferenced.
        if (properties == null || !properties.containsKey(key) || properties.getProperty(key) == null || properties.getProperty(key).trim().isEmpty()) {
            throw new IllegalArgumentException("User configuration must contain '" + key + "'.");
        }
    }
}
