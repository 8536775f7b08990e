/*
 * A test client that plays the remote technician against the device's server over HTTP. Every
 * request goes through call, which sends an optional JSON body, parses the reply envelope and
 * returns its Data element, or throws IOException when ResultCode is not "200". The other methods
 * list sessions, read one session, join the device's replies, post a command or end a session,
 * each keyed by the session id string.
 */
package com.quanetro.serialtool.activities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The remote technician at the stand-in server's console: sessions, commands, replies. */
final class Technician {
    private final String base;

    Technician(String server) {
        // Paths are appended directly to this base, so server must end with a slash.
        base = server + "ServerSerialTool/api/startsession/";
    }

    /** The newest session, or null while there is none. */
    JsonObject lastSession() throws IOException {
        JsonArray sessions = call("GET", "TechnicianSessions", null).getAsJsonArray();
        // The newest session is the last array element; an empty array gives null instead of an
        // index error.
        return sessions.size() == 0 ? null : sessions.get(sessions.size() - 1).getAsJsonObject();
    }

    JsonObject session(String id) throws IOException {
        return call("GET", "TechnicianSession?sessionID=" + id, null).getAsJsonObject();
    }

    /** All the device's replies of the session, joined. */
    String replies(String id) throws IOException {
        StringBuilder text = new StringBuilder();
        for (JsonElement reply : session(id).getAsJsonArray("Replies")) {
            // Each reply goes on its own line, so callers can search the joined text with
            // contains.
            text.append(reply.getAsJsonObject().get("Comments").getAsString()).append('\n');
        }
        return text.toString();
    }

    void send(String id, String command) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("SessionId", id);
        body.addProperty("Comments", command);
        call("POST", "TechnicianComment", body);
    }

    void end(String id) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("SessionId", id);
        call("POST", "TechnicianEndSession", body);
    }

    private JsonElement call(String method, String path, JsonObject body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        http.setRequestMethod(method);
        if (body != null) {
            // Output is opened only when there is a body, so GET requests send none.
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws IOException on an HTTP error status, before any envelope is
        // parsed.
        try (InputStream in = http.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A reply without ResultCode would throw NullPointerException here rather than
            // IOException.
            if (!"200".equals(reply.get("ResultCode").getAsString())) {
                throw new IOException(path + ": " + reply);
            }
            return reply.get("Data");
        }
    }
}
