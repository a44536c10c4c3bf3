/*
 * Checks how AuthProviderFactory.getAuthProvider maps a user config and a vendor config to a
 * provider class, and the exact messages of the IllegalArgumentException it throws for bad input.
 * Vendor configs start from the ConfigTemplateProvider templates and change one key at a time, so
 * each refusal isolates a single rule.
 */
package com.brinoro.third_party_tertiary.auth;

import com.brinoro.third_party_tertiary.template.ConfigTemplateProvider;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AuthProviderFactoryTest {
    private static final String URL = "http://localhost:1";

    /**
     * Reads the arguments as alternating keys and values. For example, user("a", "1", "b", "2")
     * gives a=1 and b=2, and user() gives an empty config. An odd count of arguments throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Properties user(String... keyValues) {
        Properties config = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            config.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return config;
    }

    /**
     * Both the exception type and its exact message are compared, so any change to the factory's
     * wording breaks these tests.
     */
    private static void assertRefused(String message, Properties userConfig, Properties vendorConfig) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> AuthProviderFactory.getAuthProvider(userConfig, vendorConfig));
        assertEquals(message, e.getMessage());
    }

    @Test
    void picksTheProviderForEachAuthType() throws Exception {
        Properties credentials = user("username", "u", "password", "p");
        assertInstanceOf(BasicAuthProvider.class,
                AuthProviderFactory.getAuthProvider(credentials, ConfigTemplateProvider.setupBasicAuthConfig(URL)));
        assertInstanceOf(DirectApiKeyAuthProvider.class,
                AuthProviderFactory.getAuthProvider(user("api_key", "k"), ConfigTemplateProvider.setupDirectApiKeyConfig(URL)));
        // Client credentials come entirely from the vendor config, so an empty user config must
        // still be accepted.
        assertInstanceOf(ClientCredentialsAuthProvider.class,
                AuthProviderFactory.getAuthProvider(new Properties(), ConfigTemplateProvider.setupClientCredentialsConfig(URL)));
        assertInstanceOf(UserCredentialsAuthProvider.class,
                AuthProviderFactory.getAuthProvider(credentials, ConfigTemplateProvider.setupUserCredentialsConfig(URL)));
    }

    @Test
    void refusesMissingOrUnknownAuthType() throws Exception {
        Properties vendor = ConfigTemplateProvider.setupBasicAuthConfig(URL);
        vendor.remove("auth_type");
        assertRefused("Authentication type must be specified in vendorConfig.", user(), vendor);
        // Matched case-sensitively.
        vendor.setProperty("auth_type", "basic");
        assertRefused("Invalid authentication type specified in vendorConfig.", user(), vendor);
    }

    @Test
    void refusesMissingOrBlankSettings() throws Exception {
        Properties credentials = user("username", "u", "password", "p");
        Properties vendor = ConfigTemplateProvider.setupBasicAuthConfig(URL);
        // A base_url of only spaces counts as missing, so values are expected to be trimmed or
        // checked for blanks, not just for null.
        vendor.setProperty("base_url", "  ");
        assertRefused("Vendor configuration must contain 'base_url'.", credentials, vendor);

        assertRefused("User configuration must contain 'password'.", user("username", "u"),
                ConfigTemplateProvider.setupBasicAuthConfig(URL));
        // Username and password are present but are not what Direct API Key authentication reads,
        // so the missing api_key is still reported.
        assertRefused("User configuration must contain 'api_key'.", credentials,
                ConfigTemplateProvider.setupDirectApiKeyConfig(URL));

        Properties clientCredentials = ConfigTemplateProvider.setupClientCredentialsConfig(URL);
        clientCredentials.remove("client_secret");
        assertRefused("Vendor configuration must contain 'client_secret'.", credentials, clientCredentials);

        Properties userCredentials = ConfigTemplateProvider.setupUserCredentialsConfig(URL);
        userCredentials.remove("token_generation_endpoint");
        assertRefused("Vendor configuration must contain 'token_generation_endpoint'.", credentials, userCredentials);

        Properties apiKey = ConfigTemplateProvider.setupDirectApiKeyConfig(URL);
        apiKey.remove("header_key");
        // Once header_key is removed from the Direct API Key template, the factory expects neither
        // key and refuses.
        assertRefused("Either 'header_key' or 'query_param_key' must be provided in vendorConfig for Direct API Key authentication.",
                user("api_key", "k"), apiKey);
    }

    @Test
    void appliesTheTestModeRules() throws Exception {
        Properties credentials = user("username", "u", "password", "p");
        Properties vendor = ConfigTemplateProvider.setupBasicAuthConfig(URL);
        // The lower-case "test_endpoint" is still taken as the Test_Endpoint mode, so the factory
        // then requires the test_endpoint key, which the Basic template lacks.
        vendor.setProperty("test_mode", "test_endpoint");
        assertRefused("Vendor configuration must contain 'test_endpoint'.", credentials, vendor);

        // "AUTH" is matched as Auth mode. That mode is allowed only for token-based auth types, so
        // Basic is refused.
        vendor.setProperty("test_mode", "AUTH");
        assertRefused("For 'Auth' test mode, 'auth_type' must be either 'ClientCredentials' or 'UserCredentials'.", credentials, vendor);

        Properties userCredentials = ConfigTemplateProvider.setupUserCredentialsConfig(URL);
        // UserCredentials satisfies the Auth-mode rule, so the same mode that failed for Basic
        // gives a provider here.
        userCredentials.setProperty("test_mode", "Auth");
        assertInstanceOf(UserCredentialsAuthProvider.class, AuthProviderFactory.getAuthProvider(credentials, userCredentials));
    }
}
