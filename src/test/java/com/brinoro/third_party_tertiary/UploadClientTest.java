/*
 * Runs UploadClient.main end to end against a VendorApiStub server that all tests in the class
 * share; it starts once on a free port and stops after the last test. Each test calls main through
 * run, which captures everything printed, and counts marker phrases in that text to tell how many
 * scenarios ran, uploaded or failed. Config files are written as properties files in a JUnit
 * temporary directory and passed to main as key=value arguments. One test turns on a static flag
 * in UploadClient and resets it by reflection.
 */
package com.brinoro.third_party_tertiary;

import com.brinoro.third_party_tertiary.template.ConfigTemplateProvider;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.VendorApiStub;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UploadClientTest {
    private static final String DONE = "File upload completed successfully.";
    private static final String FAILED = "Testing scenario failed";
    private static HttpServer stub;
    private static String baseUrl;

    @BeforeAll
    static void startStub() throws IOException {
        // Port 0 lets the system pick a free port, so the tests never collide with a stub already
        // on 8080. The port actually bound is then read back to build baseUrl.
        stub = VendorApiStub.start(0);
        baseUrl = "http://localhost:" + stub.getAddress().getPort();
    }

    @AfterAll
    static void stopStub() {
        stub.stop(0);
    }

    // Runs main and returns what it printed to standard output and standard error.
    private static String run(String... args) throws IOException {
        // Both streams point at one capture stream, so standard output and standard error text
        // keeps its printed order. The finally block puts the real streams back even when main
        // throws; otherwise later tests would print into a closed stream.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (PrintStream capture = new PrintStream(printed, true)) {
            System.setOut(capture);
            System.setErr(capture);
            UploadClient.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so the count of pieces minus one is
        // the number of matches. Example: "aXbX" split on "X" gives a, b and an empty piece, so 2;
        // without -1 the trailing piece is dropped and the result is 1. Quoting makes characters
        // such as '.' in the phrase match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String write(Path dir, String name, Properties config) throws IOException {
        Path path = dir.resolve(name);
        try (FileOutputStream out = new FileOutputStream(path.toFile())) {
            config.store(out, null);
        }
        return path.toString();
    }

    private static String userFile(Path dir, String password) throws IOException {
        Properties user = new Properties();
        user.setProperty("username", "user1");
        user.setProperty("password", password);
        // The password is part of the file name, so a correct and a wrong user file can sit in the
        // same temporary directory without one overwriting the other.
        return write(dir, "user-" + password + ".properties", user);
    }

    @Test
    void builtInScenariosAllUpload() throws IOException {
        // With only baseUrl given, main runs its five built-in scenarios. The test expects every
        // one to complete, and the output to end with the finished line and two separator lines,
        // each followed by the platform line separator.
        String printed = run("baseUrl=" + baseUrl);
        assertEquals(5, count(printed, DONE), printed);
        assertFalse(printed.contains(FAILED), printed);
        assertTrue(printed.endsWith("UploadClient finished." + System.lineSeparator()
                + "------------------------------------------------" + System.lineSeparator()
                + "------------------------------------------------" + System.lineSeparator()), printed);
    }

    @Test
    void externalConfigFilesRunOneScenario(@TempDir Path dir) throws IOException {
        String vendor = write(dir, "vendor.properties", ConfigTemplateProvider.setupUserCredentialsConfig(baseUrl));
        // When both config files are given, exactly one scenario runs instead of the built-in set.
        // A wrong password makes that scenario print the failure marker and never the completion
        // line.
        String printed = run("vendor-config-file=" + vendor, "user-config-file=" + userFile(dir, "password1"));
        assertEquals(1, count(printed, "Testing scenario: "), printed);
        assertEquals(1, count(printed, DONE), printed);

        printed = run("vendor-config-file=" + vendor, "user-config-file=" + userFile(dir, "wrong"));
        assertTrue(printed.contains(FAILED), printed);
        assertFalse(printed.contains(DONE), printed);
    }

    @Test
    void refusesOneConfigFileOrAnUnreadablePath(@TempDir Path dir) throws IOException {
        String vendor = write(dir, "vendor.properties", ConfigTemplateProvider.setupBasicAuthConfig(baseUrl));
        // Giving only one of the two files is refused with IllegalArgumentException. A user file
        // that does not exist makes main throw IOException instead of printing a failure.
        assertThrows(IllegalArgumentException.class, () -> UploadClient.main(new String[] {"vendor-config-file=" + vendor}));
        assertThrows(IOException.class, () -> UploadClient.main(new String[] {
                "vendor-config-file=" + vendor, "user-config-file=" + dir.resolve("missing.properties")}));
    }

    @Test
    void testConnectionOnlyUploadsNothing(@TempDir Path dir) throws Exception {
        // The field is static, so its value outlives this run of main. The finally block clears it
        // through reflection (null target, because the field is static) so that later tests in the
        // same JVM upload again, whatever this test's outcome.
        Field flag = UploadClient.class.getDeclaredField("testConnectionOnly");
        flag.setAccessible(true);
        try {
            // Two spellings of the option are used, which shows it is matched without regard to
            // case. Each of the five built-in scenarios must print the skip notice.
            String printed = run("--Test-Connection-Only", "baseUrl=" + baseUrl);
            assertEquals(5, count(printed, "Test connection only mode is enabled. Not uploading file."), printed);
            assertFalse(printed.contains(DONE), printed);

            Properties vendor = ConfigTemplateProvider.setupUserCredentialsConfig(baseUrl);
            // In Auth test mode a wrong password must fail the connection test. The expected text
            // is the failure marker followed by the connection-test message.
            vendor.setProperty("test_mode", "Auth");
            printed = run("--test-connection-only", "vendor-config-file=" + write(dir, "vendor.properties", vendor),
                    "user-config-file=" + userFile(dir, "wrong"));
            assertTrue(printed.contains(FAILED + ": Connection test failed"), printed);
        } finally {
            flag.setBoolean(null, false);
        }
    }
}
