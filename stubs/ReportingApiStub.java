/*
 * Stand-in for the reporting API that the SDK talks to (AuthApi, ShakeApi), which can't be reached
 * here. It issues client-credentials tokens, checks them, registers apps, stores uploaded files,
 * crash files and reports in memory, and serves the uploaded files back. The tests start it
 * in-process on 127.0.0.1; alone it runs as:
 *
 *     java stubs/ReportingApiStub.java PORT CLIENT_ID CLIENT_SECRET
 *
 * and the SDK is pointed at it with the system property shake.api.url=http://127.0.0.1:PORT/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportingApiStub {

    private final String clientId;
    private final String clientSecret;
    private final HttpServer server;

    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final List<String> issuedTokens = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> archived = Collections.synchronizedSet(new HashSet<>());
    private final List<String> registered = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<String>> reports = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    private final List<byte[]> crashFiles = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int failingReports = 0;

    public ReportingApiStub(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ReportingApiStub stub = new ReportingApiStub(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("Reporting API stand-in on " + stub.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // What the tests read and set.

    public List<String> issuedTokens() {
        return new ArrayList<>(issuedTokens);
    }

    public List<String> registeredApps() {
        return new ArrayList<>(registered);
    }

    public List<String> reports(String bundleId) {
        List<String> stored = reports.get(bundleId);
        return stored == null ? new ArrayList<>() : new ArrayList<>(stored);
    }

    public byte[] file(String url) {
        return files.get(url.substring(url.lastIndexOf('/') + 1));
    }

    public List<byte[]> crashFiles() {
        return new ArrayList<>(crashFiles);
    }

    /** Method and path of every request, in the order they came. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void archive(String bundleId) {
        archived.add(bundleId);
    }

    public void unarchive(String bundleId) {
        archived.remove(bundleId);
    }

    public void revokeTokens() {
        tokens.clear();
    }

    /** The next count report requests answer 500 and store nothing. */
    public void failReports(int count) {
        failingReports = count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        requests.add(method + " " + path);

        try {
            if (method.equals("POST") && path.equals("/auth/oauth2/token")) {
                issueToken(exchange, body);
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                byte[] file = files.get(path.substring("/files/".length()));
                respond(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            } else if (path.startsWith("/api/1.0/")) {
                if (!isAuthorized(exchange)) {
                    respond(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else {
                    handleApi(exchange, method, path, body);
                }
            } else {
                respond(exchange, 404, "{}");
            }
        } finally {
            exchange.close();
        }
    }

    private void issueToken(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));

        if (!"client_credentials".equals(form.get("grant_type"))
                || !clientId.equals(form.get("client_id"))
                || !clientSecret.equals(form.get("client_secret"))) {
            respond(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }

        String token = UUID.randomUUID().toString();
        tokens.add(token);
        issuedTokens.add(token);
        respond(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    private void handleApi(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        if (!method.equals("POST")) {
            respond(exchange, 405, "{}");
            return;
        }

        if (path.equals("/api/1.0/issue_tracking/apps")) {
            String bundleId = jsonString(new String(body, StandardCharsets.UTF_8), "bundle_id");
            if (bundleId == null) {
                respond(exchange, 400, "{}");
            } else if (archived.contains(bundleId)) {
                respond(exchange, 404, "{\"error\":\"archived\"}");
            } else {
                registered.add(bundleId);
                respond(exchange, 200, "{\"bundle_id\":\"" + bundleId + "\"}");
            }
        } else if (path.equals("/api/1.0/files") || path.equals("/api/1.0/files/crash_report")) {
            byte[] file = multipartFile(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (file == null) {
                respond(exchange, 400, "{}");
            } else if (path.endsWith("crash_report")) {
                crashFiles.add(file);
                respond(exchange, 200, "{}");
            } else {
                String id = UUID.randomUUID().toString();
                files.put(id, file);
                respond(exchange, 200, "{\"url\":\"" + baseUrl() + "files/" + id + "\"}");
            }
        } else if (path.startsWith("/api/1.0/issue_tracking/apps/")) {
            String bundleId = path.substring("/api/1.0/issue_tracking/apps/".length());
            if (archived.contains(bundleId)) {
                respond(exchange, 403, "{\"error\":\"archived\"}");
            } else if (failingReports > 0) {
                failingReports--;
                respond(exchange, 500, "{}");
            } else {
                reports.computeIfAbsent(bundleId, k -> Collections.synchronizedList(new ArrayList<>()))
                        .add(new String(body, StandardCharsets.UTF_8));
                respond(exchange, 200, "{}");
            }
        } else {
            respond(exchange, 404, "{}");
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Returns the bytes of the part named "file" of a multipart/form-data body, or null. */
    private static byte[] multipartFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                int dataStart = headersEnd + headerEnd.length;
                // the part's data ends with CRLF before the next delimiter
                byte[] data = new byte[next - 2 - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                return data;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        respond(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
