/*
 * Stand-in for the vendor's HTTP API, which can't be had here. It is not the vendor's server: it
 * serves only what the client calls, for the tests and for a person trying the client.
 * Start it from the project's root with: java stubs/VendorApiStub.java [port]   (default 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class VendorApiStub {
    // The stub's accounts: the client and the user that the built-in scenarios send, and one of
    // each whose standard Base64 "name:secret" holds '+' and '/'.
    private static final Map<String, String> CLIENTS = Map.of("mock_client", "mock_secret", "mock_client2", "s~~cret??");
    private static final Map<String, String> USERS = Map.of("user1", "password1", "user2", "p~~ss??");

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Vendor API stub listening on http://localhost:" + port);
    }

    // Starts the stub on the loopback address; port 0 takes a free port.
    public static HttpServer start(int port) throws IOException {
        VendorApiStub stub = new VendorApiStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/auth", stub::auth);
        server.createContext("/api/upload", stub::upload);
        server.createContext("/api/test", stub::test);
        server.start();
        return server;
    }

    // POST /api/auth: the Basic pair must be an account; the body (form, JSON or none) is read
    // and not needed.
    private void auth(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String[] pair = basicPair(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (pair == null || !(pair[1].equals(CLIENTS.get(pair[0])) || pair[1].equals(USERS.get(pair[0])))) {
            send(exchange, 401, "{\"error\":\"unknown client or user\"}");
        } else {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            tokens.add(token);
            send(exchange, 200, "{\"token\":\"" + token + "\"}");
        }
    }

    // POST /api/upload: the body is the zip, or multipart/form-data with the zip in part "file".
    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        if (!authorised(exchange)) {
            send(exchange, 401, "{\"error\":\"no valid credential\"}");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] zip = contentType != null && contentType.startsWith("multipart/form-data")
                ? filePart(body, contentType) : body;
        List<String> entries = zip == null ? List.of() : entryNames(zip);
        if (entries.isEmpty()) {
            send(exchange, 400, "{\"error\":\"the upload is not a zip file\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"bytes\":" + zip.length + ",\"entries\":[");
        for (int i = 0; i < entries.size(); i++) {
            json.append(i == 0 ? "\"" : ",\"").append(entries.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        send(exchange, 200, json.append("]}").toString());
    }

    // GET /api/test: checks the credential only.
    private void test(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"GET only\"}");
        } else if (authorised(exchange)) {
            send(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            send(exchange, 401, "{\"error\":\"no valid credential\"}");
        }
    }

    // Basic of a user, Bearer of an issued token, an API key in X_API_KEY, or an API key or token
    // in the query parameter api_key. An API key is the Base64 of a user's "user:password".
    private boolean authorised(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7))) {
            return true;
        }
        if (isUser(basicPair(authorization)) || isUser(apiKeyPair(exchange.getRequestHeaders().getFirst("X_API_KEY")))) {
            return true;
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("api_key=")) {
                String value = param.substring("api_key=".length());
                return tokens.contains(value) || isUser(apiKeyPair(value));
            }
        }
        return false;
    }

    private static boolean isUser(String[] pair) {
        return pair != null && pair[1].equals(USERS.get(pair[0]));
    }

    private static String[] basicPair(String authorization) {
        return authorization != null && authorization.startsWith("Basic ") ? apiKeyPair(authorization.substring(6)) : null;
    }

    // Decodes Base64 "name:secret"; null when it isn't one.
    private static String[] apiKeyPair(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            String[] pair = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8).split(":", 2);
            return pair.length == 2 ? pair : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // The bytes of the part named "file", between its blank line and the next boundary.
    private static byte[] filePart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.US_ASCII);
        int name = indexOf(body, "name=\"file\"".getBytes(StandardCharsets.US_ASCII), 0);
        int start = name < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), name);
        int end = start < 0 ? -1 : indexOf(body, delimiter, start + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // The entry names of a zip; empty when the bytes are no zip.
    private static List<String> entryNames(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        } catch (ZipException e) {
            return List.of();
        }
        return names;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
