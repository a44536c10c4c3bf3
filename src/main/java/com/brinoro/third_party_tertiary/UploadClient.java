/*
 * Runs a console harness that builds one zip payload and pushes it through UploadService under one
 * or more authentication setups. Command-line arguments can replace the default base URL, load a
 * vendor and a user Properties file (both or neither), and switch to connection-test-only mode.
 * Without files it runs the built-in client-credentials, basic, direct API key and
 * user-credentials scenarios. Each scenario has its own try block, so a failure is printed and the
 * next scenario still runs. Every scenario goes through runUploadClient, which tests the
 * connection first and uploads only if that test passes or is unsupported.
 */
package com.brinoro.third_party_tertiary;

import com.brinoro.third_party_tertiary.service.ConnectionTestResult;
import com.brinoro.third_party_tertiary.service.UploadService;
import com.brinoro.third_party_tertiary.template.ConfigTemplateProvider;
import com.brinoro.third_party_tertiary.template.ZipTemplateProvider;

import java.io.IOException;
import java.util.Base64;
import java.util.Properties;

public class UploadClient {
    /**
     * Set during argument parsing in main and read by every runUploadClient call, so the parsing
     * loop must finish before any scenario starts.
     */
    private static boolean testConnectionOnly = false;
    public static void main(String[] args) throws IOException {
        System.out.println("------------------------------------------------");
        System.out.println("------------------------------------------------");

        System.out.println("Starting UploadClient...");

        // Built once and reused by every scenario, so each upload sends the same bytes.
        byte[] zipFileBytes = ZipTemplateProvider.createZipFile();

        String baseUrl = "http://localhost:8080";

        Properties external_vendor_config_file = null;
        Properties external_user_config_file = null;

        // Arguments are matched in order and unrecognised ones are ignored; a repeated baseUrl=
        // keeps the last value. The key=value prefixes are case-sensitive, but the flag is matched
        // case-insensitively. For example, "baseUrl=X" sets baseUrl to "X".
        if (args.length > 0) {
            for (String arg : args) {
                if (arg.startsWith("baseUrl=")) {
                    baseUrl = arg.substring("baseUrl=".length());
                } else if (arg.startsWith("vendor-config-file=")) {
                    String vendorConfigFilePath = arg.substring("vendor-config-file=".length());
                    external_vendor_config_file = new Properties();
                    // A missing or unreadable file throws IOException out of main before any
                    // scenario runs.
                    try (java.io.FileInputStream in = new java.io.FileInputStream(vendorConfigFilePath)) {
                        external_vendor_config_file.load(in);
                    }
                } else if (arg.startsWith("user-config-file=")) {
                    String userConfigFilePath = arg.substring("user-config-file=".length());
                    external_user_config_file = new Properties();
                    try (java.io.FileInputStream in = new java.io.FileInputStream(userConfigFilePath)) {
                        external_user_config_file.load(in);
                    }
                } else if (arg.equalsIgnoreCase("--test-connection-only")) {
                    testConnectionOnly = true;
                }
            }
            // The XOR is true only when exactly one file was given, so passing both files or
            // neither file is accepted.
            if (external_vendor_config_file == null ^ external_user_config_file == null) {
                throw new IllegalArgumentException("Both vendor-config-file and user-config-file must be present or absent");
            }
        }

        // The baseUrl argument only reaches the built-in scenarios; in external mode the vendor
        // file must supply its own base_url, which validation requires.
        if (external_vendor_config_file == null) {
            System.out.println("==========================================");
            System.out.println("Testing scenario: Client Credentials Authentication");
            try {
                // The same uConfig and vConfig objects are used for both runs; only test_mode is
                // changed between them.
                Properties uConfig = setupUserConfigWithUserCredentials();
                Properties vConfig = ConfigTemplateProvider.setupClientCredentialsConfig(baseUrl);
                System.out.println("Testing scenario: Client Credentials Authentication with test_mode = Auth");
                // The "Auth" test mode is only accepted for ClientCredentials or UserCredentials
                // auth types by AuthProvider.validateConfig.
                vConfig.setProperty("test_mode", "Auth");//To test the connection by invoking auth api
                runUploadClient(zipFileBytes, uConfig, vConfig);

                System.out.println("Testing scenario: Client Credentials Authentication with test_mode = Dummy_Upload");
                vConfig.setProperty("test_mode", "Dummy_Upload");//To test the connection by uploading a dummy file
                runUploadClient(zipFileBytes, uConfig, vConfig);
            } catch (Exception e) {
                System.err.println("Testing scenario failed: " + e.getMessage());
            }

            System.out.println("==========================================");
            System.out.println("Testing scenario: Basic Authentication");
            try {
                Properties uConfig = setupUserConfigWithUserCredentials();
                Properties vConfig = ConfigTemplateProvider.setupBasicAuthConfig(baseUrl);
                runUploadClient(zipFileBytes, uConfig, vConfig);
            } catch (Exception e) {
                System.err.println("Testing scenario failed: " + e.getMessage());
            }

            System.out.println("==========================================");
            System.out.println("Testing scenario: Direct API key usage");
            try {
                // This user config carries api_key instead of username and password, which
                // DirectApiKey validation requires.
                Properties uConfig = setupUserConfigWithApiKey();
                Properties vConfig = ConfigTemplateProvider.setupDirectApiKeyConfig(baseUrl);
                runUploadClient(zipFileBytes, uConfig, vConfig);
            } catch (Exception e) {
                System.err.println("Testing scenario failed: " + e.getMessage());
            }

            System.out.println("==========================================");
            System.out.println("Testing scenario: User Credentials Authentication");
            try {
                Properties uConfig = setupUserConfigWithUserCredentials();
                Properties vConfig = ConfigTemplateProvider.setupUserCredentialsConfig(baseUrl);
                runUploadClient(zipFileBytes, uConfig, vConfig);
            } catch (Exception e) {
                System.err.println("Testing scenario failed: " + e.getMessage());
            }
        } else {
            System.out.println("==========================================");
            System.out.println("Testing scenario: External Config Files");
            try {
                // Runs a single scenario with the loaded files exactly as they were read.
                runUploadClient(zipFileBytes, external_user_config_file, external_vendor_config_file);
            } catch (Exception e) {
                System.err.println("Testing scenario failed: " + e.getMessage());
            }
        }

        System.out.println("UploadClient finished.");
        System.out.println("------------------------------------------------");
        System.out.println("------------------------------------------------");
    }

    /**
     * Validation in UploadService or the auth provider can throw IllegalArgumentException, which
     * the callers' catch blocks report like a failed connection.
     */
    private static void runUploadClient(byte[] zipFileBytes, Properties userConfig, Properties vendorConfig) throws IOException {
        UploadService uploadService = new UploadService(userConfig, vendorConfig);

        System.out.println("Testing connection...");
        ConnectionTestResult connectionTestResult = uploadService.testConnection();
        // A failed test is tolerated only when test_mode equals "unsupported" in any letter case.
        // vendorConfig must hold test_mode at this point, because the value is dereferenced
        // whenever the test fails.
        if (!connectionTestResult.isSuccess() && !vendorConfig.getProperty("test_mode").equalsIgnoreCase("unsupported")) {
            throw new IOException("Connection test failed: " + connectionTestResult.getErrorMessage());
        } else {
            if (connectionTestResult.isSuccess()) {
                System.out.println("Connection test successful");
            } else {
                System.out.println("Test connection is Unsupported");
            }
        }
        // This returns after either a successful or an unsupported test, so no upload happens in
        // this mode.
        if (testConnectionOnly) {
            System.out.println("Test connection only mode is enabled. Not uploading file.");
            return;
        }

        System.out.println("Uploading file...");
        uploadService.uploadFile(zipFileBytes);
        System.out.println("File upload completed successfully.");
    }

    /**
     * Fixed sample credentials, shared by the client-credentials, basic and user-credentials
     * scenarios.
     */
    private static Properties setupUserConfigWithUserCredentials() {
        Properties config = new Properties();
        config.setProperty("username", "user1");
        config.setProperty("password", "password1");
        return config;
    }

    private static Properties setupUserConfigWithApiKey() throws IOException {
        Properties config = new Properties();
        // The key is the Base64 of a username:password pair, the same form a Basic header carries.
        // The bytes use the platform default charset.
        String apiKey = Base64.getEncoder().encodeToString("user1:password1".getBytes());
        config.setProperty("api_key", apiKey);
        return config;
    }
}
