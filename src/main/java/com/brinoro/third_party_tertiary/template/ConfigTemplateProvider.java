package com.brinoro.third_party_tertiary.template;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Builds vendor configurations for each auth type from a shared classpath file plus fixed
 * overrides.
 */
public class ConfigTemplateProvider {
    // Method to set up the base vendor configuration with common properties
    private static Properties setupBaseVendorConfig(String baseUrl) throws IOException {
        Properties config = new Properties();
        // getResourceAsStream returns null when the file is absent, and load then throws
        // NullPointerException rather than IOException.
        try (InputStream in = ConfigTemplateProvider.class.getClassLoader().getResourceAsStream(
                "vendor_config.properties")) {
            config.load(in);
        }

        // Set common configuration properties
        config.setProperty("base_url", baseUrl);
        config.setProperty("upload_endpoint", "/api/upload");
        config.setProperty("upload_content_type", "application/zip");
        // With this mode, UploadService.testConnection reports that testing is unsupported unless
        // a caller changes it.
        config.setProperty("test_mode", "Unsupported");
        return config;
    }

    // Method to set up a Client Credentials authentication flow configuration
    public static Properties setupClientCredentialsConfig(String baseUrl) throws IOException {
        Properties config = setupBaseVendorConfig(baseUrl);

        // Set auth-related properties for Client Credentials flow
        config.setProperty("auth_type", "ClientCredentials");
        config.setProperty("client_key", "mock_client");
        config.setProperty("client_secret", "mock_secret");
        config.setProperty("token_generation_endpoint", "/api/auth");
        config.setProperty("grant_type", "client_credentials");
        config.setProperty("content_type", "application/x-www-form-urlencoded");
        // Matches the UploadService default, but is set explicitly so it overrides any value from
        // the file.
        config.setProperty("header_key", "Authorization");

        return config;
    }

    // Method to set up a Basic Auth flow configuration
    public static Properties setupBasicAuthConfig(String baseUrl) throws IOException {
        // No header_key is set here, so the value comes from the file or falls back to
        // UploadService's default "Authorization".
        Properties config = setupBaseVendorConfig(baseUrl);

        // Set auth-related properties for Basic Auth
        config.setProperty("auth_type", "Basic");

        return config;
    }

    // Method to set up a Direct API Key authentication flow configuration
    // Uses a specified header to send the API key
    public static Properties setupDirectApiKeyConfig(String baseUrl) throws IOException {
        Properties config = setupBaseVendorConfig(baseUrl);

        // Set auth-related properties for the Direct API Key flow
        config.setProperty("auth_type", "DirectApiKey");
        // Overrides the "Authorization" default so the key is sent under this header name.
        config.setProperty("header_key", "X_API_KEY");

        return config;
    }

    // Method to set up a User Credentials authentication flow configuration
    public static Properties setupUserCredentialsConfig(String baseUrl) throws IOException {
        Properties config = setupBaseVendorConfig(baseUrl);

        // Set auth-related properties for the flow
        config.setProperty("auth_type", "UserCredentials");
        // UploadService.testConnectionByAuth also reads this endpoint when test_mode is "auth".
        config.setProperty("token_generation_endpoint", "/api/auth");
        config.setProperty("grant_type", "password");
        config.setProperty("content_type", "application/x-www-form-urlencoded");
        config.setProperty("header_key", "Authorization");

        return config;
    }
}
