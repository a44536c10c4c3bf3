/*
 * Tests UploadService against a VendorApiStub server shared by the class: uploads through every
 * input overload, how failures are reported, each connection test mode, and each way credentials
 * reach the server. The stub knows a fixed set of accounts, so a test chooses a known or a wrong
 * password to get a 200 or a 401 reply. After each call the service keeps the last status and
 * body, which the assertions read back.
 */
package com.brinoro.third_party_tertiary.service;

import com.brinoro.third_party_tertiary.template.ConfigTemplateProvider;
import com.brinoro.third_party_tertiary.template.ZipTemplateProvider;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.VendorApiStub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UploadServiceTest {
    private static HttpServer stub;
    private static String baseUrl;

    @BeforeAll
    static void startStub() throws IOException {
        stub = VendorApiStub.start(0);
        baseUrl = "http://localhost:" + stub.getAddress().getPort();
    }

    @AfterAll
    static void stopStub() {
        stub.stop(0);
    }

    private static Properties credentials(String password) {
        Properties config = new Properties();
        config.setProperty("username", "user1");
        config.setProperty("password", password);
        return config;
    }

    /**
     * The stub answers a good upload with 200 and a JSON list of the zip's entry names. Finding
     * template.txt shows the archive arrived whole; for multipart it also shows the file part was
     * framed so that the stub could cut it out.
     */
    private static void assertUploaded(UploadService service) {
        assertEquals(200, service.getResponseCode());
        assertTrue(service.getResponse().contains("\"entries\":[\"template.txt\"]"), service.getResponse());
    }

    @Test
    void uploadsFromEachSourceInBothContentTypes(@TempDir Path dir) throws Exception {
        byte[] zip = ZipTemplateProvider.createZipFile();
        Path file = Files.write(dir.resolve("upload.zip"), zip);
        // The same service object is reused for all six overloads (bytes, path text, stream, File,
        // Path and URL) in both content types. Each check therefore reads the state left by the
        // upload just before it.
        for (String contentType : new String[] {"application/zip", "multipart/form-data"}) {
            Properties vendor = ConfigTemplateProvider.setupBasicAuthConfig(baseUrl);
            vendor.setProperty("upload_content_type", contentType);
            UploadService service = new UploadService(credentials("password1"), vendor);
            service.uploadFile(zip);
            assertUploaded(service);
            service.uploadFile(file.toString());
            assertUploaded(service);
            service.uploadFile(new ByteArrayInputStream(zip));
            assertUploaded(service);
            service.uploadFile(file.toFile());
            assertUploaded(service);
            service.uploadFile(file);
            assertUploaded(service);
            // A file: URL built from the path covers the URL overload without any second server.
            service.uploadFile(file.toUri().toURL());
            assertUploaded(service);
        }
    }

    @Test
    void refusesNamesNotEndingInZip(@TempDir Path dir) throws Exception {
        UploadService service = new UploadService(credentials("password1"), ConfigTemplateProvider.setupBasicAuthConfig(baseUrl));
        Path text = Files.writeString(dir.resolve("upload.txt"), "x");
        // A name that does not end in .zip is refused for every overload that has a name. The byte
        // and stream overloads have no name, so they are not checked here.
        assertThrows(IllegalArgumentException.class, () -> service.uploadFile(text.toString()));
        assertThrows(IllegalArgumentException.class, () -> service.uploadFile(text.toFile()));
        assertThrows(IllegalArgumentException.class, () -> service.uploadFile(text));
    }

    @Test
    void failedUploadKeepsStatusAndThrows() throws Exception {
        UploadService refused = new UploadService(credentials("wrong"), ConfigTemplateProvider.setupBasicAuthConfig(baseUrl));
        // With a wrong password the stub replies 401. The service is expected to keep that status,
        // leave the response as an empty string rather than the error body, and still throw.
        assertThrows(IOException.class, () -> refused.uploadFile(ZipTemplateProvider.createZipFile()));
        assertEquals(401, refused.getResponseCode());
        assertEquals("", refused.getResponse());

        UploadService notZip = new UploadService(credentials("password1"), ConfigTemplateProvider.setupBasicAuthConfig(baseUrl));
        // Bytes that are not a zip give the stub no entries, so it replies 400, which the service
        // records before throwing.
        assertThrows(IOException.class, () -> notZip.uploadFile("not a zip".getBytes()));
        assertEquals(400, notZip.getResponseCode());
    }

    @Test
    void testConnectionRunsEachMode() throws Exception {
        Properties vendor = ConfigTemplateProvider.setupClientCredentialsConfig(baseUrl);
        // The template's test_mode is "Unsupported". That mode gives a failed result with a fixed
        // message instead of an exception.
        ConnectionTestResult unsupported = new UploadService(new Properties(), vendor).testConnection();
        assertFalse(unsupported.isSuccess());
        assertEquals("Testing of connection is not supported for this vendor.", unsupported.getErrorMessage());

        vendor.setProperty("test_mode", "Auth");
        assertTrue(new UploadService(new Properties(), vendor).testConnection().isSuccess());
        vendor.setProperty("test_mode", "Dummy_Upload");
        // Dummy_Upload must pass with the template zip. Test_Endpoint also needs a test_endpoint
        // path, which the stub serves for GET requests.
        assertTrue(new UploadService(new Properties(), vendor).testConnection().isSuccess());
        vendor.setProperty("test_mode", "Test_Endpoint");
        vendor.setProperty("test_endpoint", "/api/test");
        assertTrue(new UploadService(new Properties(), vendor).testConnection().isSuccess());

        vendor.setProperty("test_mode", "Ping");
        // A mode name that is not recognised also gives a failed result instead of an exception,
        // and the message names that mode.
        ConnectionTestResult unknown = new UploadService(new Properties(), vendor).testConnection();
        assertFalse(unknown.isSuccess());
        assertEquals("Unknown test type: Ping", unknown.getErrorMessage());
    }

    @Test
    void testConnectionReportsRefusedCredentials() throws Exception {
        Properties vendor = ConfigTemplateProvider.setupClientCredentialsConfig(baseUrl);
        // With a wrong client secret the stub's token endpoint replies 401, so both Auth and
        // Dummy_Upload must report failure.
        vendor.setProperty("client_secret", "wrong");
        vendor.setProperty("test_mode", "Auth");
        assertFalse(new UploadService(new Properties(), vendor).testConnection().isSuccess());
        vendor.setProperty("test_mode", "Dummy_Upload");
        assertFalse(new UploadService(new Properties(), vendor).testConnection().isSuccess());

        Properties basic = ConfigTemplateProvider.setupBasicAuthConfig(baseUrl);
        basic.setProperty("test_mode", "Test_Endpoint");
        basic.setProperty("test_endpoint", "/api/test");
        ConnectionTestResult refused = new UploadService(credentials("wrong"), basic).testConnection();
        // The failure message carries the HTTP status that the endpoint returned.
        assertEquals("Failed to connect. Response code: 401", refused.getErrorMessage());
    }

    @Test
    void sendsCredentialsInTheQueryAndTokensFromJsonBodies() throws Exception {
        Properties apiKeyUser = new Properties();
        apiKeyUser.setProperty("api_key", "dXUomeP6oVMnl1ndvjBc");
        Properties apiKey = ConfigTemplateProvider.setupDirectApiKeyConfig(baseUrl);
        // An empty header_key is taken as absent. The key then goes only in the api_key query
        // parameter, which the stub checks after the Authorization and X_API_KEY headers.
        apiKey.setProperty("header_key", "");
        apiKey.setProperty("query_param_key", "api_key");
        UploadService service = new UploadService(apiKeyUser, apiKey);
        service.uploadFile(ZipTemplateProvider.createZipFile());
        assertUploaded(service);

        Properties client = ConfigTemplateProvider.setupClientCredentialsConfig(baseUrl);
        // The stub reads and ignores any token request body. This case shows only that a
        // JSON-typed token request is accepted and that the token is parsed from the JSON reply.
        client.setProperty("content_type", "application/json");
        service = new UploadService(new Properties(), client);
        service.uploadFile(ZipTemplateProvider.createZipFile());
        assertUploaded(service);

        Properties user = ConfigTemplateProvider.setupUserCredentialsConfig(baseUrl);
        user.setProperty("header_key", "");
        // For user credentials the issued token, not a password, is sent in the api_key query
        // parameter, and the stub accepts tokens it has issued there.
        user.setProperty("query_param_key", "api_key");
        service = new UploadService(credentials("password1"), user);
        service.uploadFile(ZipTemplateProvider.createZipFile());
        assertUploaded(service);
    }

    @Test
    void tokenRequestsEncodeCredentialsWithPlusAndSlash() throws Exception {
        // The standard Base64 of each pair holds '+' and '/'.
        Properties client = ConfigTemplateProvider.setupClientCredentialsConfig(baseUrl);
        client.setProperty("client_key", "mock_client2");
        client.setProperty("client_secret", "s~~cret??");
        UploadService service = new UploadService(new Properties(), client);
        // The stub decodes credentials with the basic Base64 decoder. Credentials sent in the
        // URL-safe alphabet would fail to decode and get 401 for these accounts.
        service.uploadFile(ZipTemplateProvider.createZipFile());
        assertUploaded(service);

        Properties user = new Properties();
        user.setProperty("username", "user2");
        user.setProperty("password", "p~~ss??");
        service = new UploadService(user, ConfigTemplateProvider.setupUserCredentialsConfig(baseUrl));
        service.uploadFile(ZipTemplateProvider.createZipFile());
        assertUploaded(service);
    }
}
