/*
 * Pins the values that the ConfigTemplateProvider vendor templates and the ZipTemplateProvider
 * archive must hold. The other tests build their configs and uploads from these and then change
 * single keys, so a change here affects them.
 */
package com.brinoro.third_party_tertiary.template;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class TemplateProvidersTest {
    @Test
    void buildsTheFourVendorConfigs() throws Exception {
        String url = "http://localhost:9";
        // The list keeps this order, so index 0 is client credentials, 1 Basic, 2 Direct API Key
        // and 3 user credentials in the checks below.
        List<Properties> configs = List.of(ConfigTemplateProvider.setupClientCredentialsConfig(url),
                ConfigTemplateProvider.setupBasicAuthConfig(url), ConfigTemplateProvider.setupDirectApiKeyConfig(url),
                ConfigTemplateProvider.setupUserCredentialsConfig(url));
        for (Properties config : configs) {
            assertEquals(url, config.getProperty("base_url"));
            assertEquals("/api/upload", config.getProperty("upload_endpoint"));
            assertEquals("application/zip", config.getProperty("upload_content_type"));
            // Every template starts in the Unsupported test mode. Tests must set test_mode
            // themselves to run a real connection test.
            assertEquals("Unsupported", config.getProperty("test_mode"));
        }
        assertEquals("ClientCredentials", configs.get(0).getProperty("auth_type"));
        assertEquals("mock_secret", configs.get(0).getProperty("client_secret"));
        assertEquals("Basic", configs.get(1).getProperty("auth_type"));
        // The Basic template has no header_key at all. AuthProviderFactoryTest depends on this,
        // since it removes header_key only from the Direct API Key template.
        assertNull(configs.get(1).getProperty("header_key"));
        assertEquals("X_API_KEY", configs.get(2).getProperty("header_key"));
        assertEquals("UserCredentials", configs.get(3).getProperty("auth_type"));
        assertEquals("/api/auth", configs.get(3).getProperty("token_generation_endpoint"));
    }

    @Test
    void templateZipOpensWithItsEntry() throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ZipTemplateProvider.createZipFile()))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("template.txt", entry.getName());
            // The single entry must have some content. The next getNextEntry returning null proves
            // there is no second entry.
            assertFalse(new String(zip.readAllBytes()).isEmpty());
            assertNull(zip.getNextEntry());
        }
    }
}
