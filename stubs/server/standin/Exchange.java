package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the request/response plumbing of the backend's web framework: one HTTP exchange
 * with the few helpers the areas need (body as JSON or form, the caller's host, replies).
 */
final class Exchange {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final HttpExchange http;
    /** Decoded request path, e.g. /MultitoolApi/api/Login */
    final String path;
    private byte[] body;

    Exchange(HttpExchange http) {
        this.http = http;
        this.path = http.getRequestURI().getPath();
    }

    String method() {
        return http.getRequestMethod();
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            body = http.getRequestBody().readAllBytes();
        }
        return body;
    }

    /** The body as a JSON object; an empty object when it is not one. */
    JsonObject jsonBody() throws IOException {
        try {
            JsonElement json = JsonParser.parseString(new String(body(), StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // not JSON
        }
        return new JsonObject();
    }

    /** An application/x-www-form-urlencoded body. */
    Map<String, String> formBody() throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body(), StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** A decoded query parameter, null when missing. */
    String query(String name) {
        String query = http.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** host:port the request was sent to (Host header), so URLs in replies point back at it. */
    String host() {
        String host = header("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + http.getLocalAddress().getPort();
        }
        return host;
    }

    /** scheme://host:port/ as the app's Methods.getPrefixUrl() gives it. */
    String prefixUrl() {
        return "http://" + host() + "/";
    }

    String port() {
        String host = host();
        int colon = host.lastIndexOf(':');
        return colon > host.lastIndexOf(']') ? host.substring(colon + 1) : "80";
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) {
            http.getResponseHeaders().set("Content-Type", contentType);
        }
        if (bytes == null || bytes.length == 0 || "HEAD".equals(method())) {
            http.sendResponseHeaders(status, -1);
        } else {
            http.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    void sendJson(int status, JsonElement json) throws IOException {
        send(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** HTTP error with the body the app's ErrorUtils/APIError reads. */
    void sendError(int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("statusCode", status);
        sendJson(status, error);
    }
}
