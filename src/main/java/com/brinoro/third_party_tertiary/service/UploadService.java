package com.brinoro.third_party_tertiary.service;

import com.brinoro.third_party_tertiary.auth.AuthProvider;
import com.brinoro.third_party_tertiary.auth.AuthProviderFactory;
import com.brinoro.third_party_tertiary.template.ZipTemplateProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Holds the status and body of the last upload in mutable fields, so two uploads running at once
 * on one instance overwrite each other's result.
 */
public class UploadService {
    private final Properties userConfig;
    private final Properties vendorConfig;
    private final AuthProvider authProvider;
    private StringBuilder response;
    private int responseCode = -1;

    // Constructor to initialize the service with user and vendor configurations.
    public UploadService(Properties uConfig, Properties vConfig) {
        // Initialize vendor config, converting all keys to lowercase for uniformity.
        this.vendorConfig = new Properties();
        // Keys are lowercased so every lookup below can use lowercase names. Keys that differ only
        // in case collapse into one entry, and which value survives depends on iteration order.
        // Values keep their case.
        for (String key : vConfig.stringPropertyNames()) {
            this.vendorConfig.setProperty(key.toLowerCase(), vConfig.getProperty(key));
        }

        // Initialize user config, converting all keys to lowercase for uniformity.
        this.userConfig = new Properties();
        for (String key : uConfig.stringPropertyNames()) {
            this.userConfig.setProperty(key.toLowerCase(), uConfig.getProperty(key));
        }

        // Set default values for any missing vendor config properties.
        vendorConfig.putIfAbsent("upload_content_type", "application/zip");
        // These defaults are applied after lowercasing, so a supplied key in any case counts as
        // present. They are set before the factory call so the auth provider sees them too.
        vendorConfig.putIfAbsent("auth_header_key", "Authorization");
        vendorConfig.putIfAbsent("auth_type_for_upload", "Bearer");
        vendorConfig.putIfAbsent("header_key", "Authorization");
        vendorConfig.putIfAbsent("test_mode", "Unsupported");

        // Initialize the AuthProvider using the AuthProviderFactory based on user and vendor configurations.
        authProvider = AuthProviderFactory.getAuthProvider(this.userConfig, this.vendorConfig);
    }

    // Method to upload a file represented as a byte array.
    public void uploadFile(byte[] fileData) throws IOException {
        // Reset first so that if an exception is thrown before a reply is read, getResponse
        // returns "Connection Error" and getResponseCode returns -1.
        response = new StringBuilder("Connection Error");
        responseCode = -1;

        // Retrieve the base URL, upload endpoint, and content type from the vendor config.
        String baseUrl = vendorConfig.getProperty("base_url");
        String uploadEndpoint = vendorConfig.getProperty("upload_endpoint");
        String uploadContentType = vendorConfig.getProperty("upload_content_type", "application/zip");

        // Construct the full URL for the upload endpoint.
        URL url = new URL(baseUrl + uploadEndpoint);
        // Open a connection to the URL and set up the HTTP POST request.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Apply the authentication provider to the connection.
        connection = authProvider.applyAuth(connection, this.userConfig, vendorConfig);
        // Set on the returned connection, which may be a new one, before getOutputStream, or no
        // request body can be written.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");

        // If the content type is multipart/form-data, handle it accordingly.
        if ("multipart/form-data".equals(uploadContentType)) {
            // Fixed boundary: the upload bytes must not contain this sequence, or the server will
            // split the body there.
            String boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
            // Request headers must be set before getOutputStream opens the connection; afterwards
            // HttpURLConnection rejects them.
            connection.setRequestProperty("Content-Type", uploadContentType + "; boundary=" + boundary);

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String fileName = "file.zip";

            // Write the file data to the request body.
            try (OutputStream os = connection.getOutputStream()) {
                // The order is required by multipart form data: delimiter, part headers, blank
                // line, data, CRLF, then the closing delimiter with a trailing "--". All header
                // text here is ASCII.
                os.write((twoHyphens + boundary + lineEnd).getBytes());
                os.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + lineEnd).getBytes());
                os.write(("Content-Type: application/octet-stream" + lineEnd).getBytes());
                os.write(lineEnd.getBytes());
                os.write(fileData);
                os.write(lineEnd.getBytes());
                os.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes());
            }
        // Otherwise, set the content type to the original value and write the file data.
        } else {
            // Set before getOutputStream for the same reason as the multipart branch.
            connection.setRequestProperty("Content-Type", uploadContentType);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(fileData);
            }
        }

        // Retrieve the response code and the response.
        responseCode = connection.getResponseCode();
        response = new StringBuilder();
        // For status codes of 400 and above, getInputStream throws IOException. The call then ends
        // with responseCode set and response empty, and the failure message below is never
        // printed.
        // Read as characters, so a character split across two reads is decoded whole.
        try (Reader reader = new InputStreamReader(connection.getInputStream())) {
            char[] buffer = new char[1024];
            int charsRead;
            while ((charsRead = reader.read(buffer)) != -1) {
                response.append(buffer, 0, charsRead);
            }
        }

        // Print a success message if the file was uploaded successfully (any 2xx status).
        // Otherwise, print an error message.
        if (responseCode / 100 == 2) {
            System.out.println("File uploaded successfully. Response: " + response.toString());
            return;
        }  
        System.out.println("Failed to upload file. Response code: " + responseCode + ". Response: " + response.toString());
    }

    // Method to upload a file from a file path represented as a string.
    public void uploadFile(String zipFilePathString) throws IOException {
        // Ensure the file path ends with ".zip".
        if (!zipFilePathString.endsWith(".zip")) {
            throw new IllegalArgumentException("Invalid file path. Must be a .zip file.");
        }
        // Read the file bytes and call the byte array upload method.
        byte[] fileBytes = Files.readAllBytes(Paths.get(zipFilePathString));
        uploadFile(fileBytes);
    }

    // Method to upload a file from an input stream.
    public void uploadFile(InputStream inputStream) throws IOException {
        // Read all bytes from the input stream and call the byte array upload method.
        byte[] fileBytes = inputStream.readAllBytes();
        uploadFile(fileBytes);
    }

    // Method to upload a file represented as a File object.
    public void uploadFile(File file) throws IOException {
        // Ensure the file name ends with ".zip".
        if (!file.getName().endsWith(".zip")) {
            throw new IllegalArgumentException("Invalid file. Must be a .zip file.");
        }
        // Read all bytes from the file and call the byte array upload method.
        byte[] fileBytes = Files.readAllBytes(file.toPath());
        uploadFile(fileBytes);
    }

    // Method to upload a file represented as a Path object.
    public void uploadFile(Path filePath) throws IOException {
        // Ensure the file path string ends with ".zip".
        if (!filePath.toString().endsWith(".zip")) {
            throw new IllegalArgumentException("Invalid file path. Must be a .zip file.");
        }
        // Read all bytes from the file path and call the byte array upload method.
        byte[] fileBytes = Files.readAllBytes(filePath);
        uploadFile(fileBytes);
    }

    // Method to upload a file from a URL.
    public void uploadFile(URL fileUrl) throws IOException {
        // Open a stream from the URL, read all bytes, and call the byte array upload method.
        try (InputStream inputStream = fileUrl.openStream()) {
            byte[] fileBytes = inputStream.readAllBytes();
            uploadFile(fileBytes);
        }
    }

    // Method to test the connection based on the configured test mode.
    public ConnectionTestResult testConnection() {
        // Retrieve the test type from the vendor config.
        String testType = this.vendorConfig.getProperty("test_mode", "Unsupported");

        // Perform the appropriate test based on the test type.
        return switch (testType.toLowerCase()) {
            case "unsupported" -> {
                yield new ConnectionTestResult(false, "Testing of connection is not supported for this vendor.");
            }
            case "test_endpoint" -> {
                if (vendorConfig.getProperty("test_endpoint") == null) {
                    yield new ConnectionTestResult(false, "Test endpoint is not set in the vendor config.");
                }
                yield testConnectionWithTestEndpoint();
            }
            case "dummy_upload" -> {
                try {
                    // uploadFile throws only on I/O failure or an error status, so any other
                    // completed exchange counts as a successful test here.
                    yield testConnectionByUploadingFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    yield new ConnectionTestResult(false, "Failed to upload file for connection test. Error: " + e.getMessage());
                }
            }
            case "auth" -> testConnectionByAuth();
            default -> {
                yield new ConnectionTestResult(false, "Unknown test type: " + testType);
            }
        };
    }

    // Helper method to test the connection using a configured test endpoint.
    private ConnectionTestResult testConnectionWithTestEndpoint() { 
        // If base_url is missing, concatenation yields "null..." and the URL constructor throws
        // MalformedURLException, which is caught below as an IOException.
        String baseUrl = this.vendorConfig.getProperty("base_url");
        String testEndpoint = this.vendorConfig.getProperty("test_endpoint");
        try {
            URL url = new URL(baseUrl + testEndpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection = authProvider.applyAuth(connection, this.userConfig, vendorConfig);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new ConnectionTestResult(true, null);
            } else {
                return new ConnectionTestResult(false, "Failed to connect. Response code: " + responseCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ConnectionTestResult(false, "Failed to connect. Error: " + e.getMessage());
        }
    }

    // Helper method to test the connection by uploading a dummy file.
    private ConnectionTestResult testConnectionByUploadingFile() throws IOException {
        // Create a zip file and upload it.
        byte[] zipFileBytes = ZipTemplateProvider.createZipFile();
        try {
            uploadFile(zipFileBytes);
            return new ConnectionTestResult(true, null);
        } catch (IOException e) {
            e.printStackTrace();
            return new ConnectionTestResult(false, e.getMessage());
        }
    }

    // Helper method to test the connection using authentication.
    private ConnectionTestResult testConnectionByAuth() { 
        String baseUrl = this.vendorConfig.getProperty("base_url");
        String authEndpoint = this.vendorConfig.getProperty("token_generation_endpoint");
        try {
            URL url = new URL(baseUrl + authEndpoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection = authProvider.applyAuth(connection, this.userConfig, vendorConfig);

            // Reaching this point without an exception counts as success.
            return new ConnectionTestResult(true, null);
        } catch (Exception e) {
            e.printStackTrace();
            return new ConnectionTestResult(false, "Failed to connect. Error: " + e.getMessage());
        }
    }

    // Method to get the response from the last upload attempt.
    public String getResponse() {
        // Before the first upload call, response is null and this throws NullPointerException.
        return response.toString();
    }

    // Method to get the response code from the last upload attempt.
    public int getResponseCode() {
        // -1 means no status was received, either because no upload ran or because it failed
        // before a reply arrived.
        return responseCode;
    }

}
