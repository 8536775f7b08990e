/*
 * Handlers append request JSON to in-memory arrays under each array's lock; non-array log bodies
 * are dropped.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the backend's app-log collector (UploadLogs: a JSON array of log rows) and its
 * failure-message relay (SendSlackMessage: {text, username}); it keeps what it receives.
 */
final class LogsApi {

    final JsonArray logs = new JsonArray();
    final JsonArray messages = new JsonArray();

    void register(Router router) {
        router.add("POST", Api.PREFIX + "UploadLogs", ex -> {
            JsonElement rows = JsonParser.parseString(new String(ex.body(), StandardCharsets.UTF_8));
            synchronized (logs) {
                if (rows.isJsonArray()) {
                    logs.addAll(rows.getAsJsonArray());
                }
            }
            ex.send(200, "text/plain", new byte[0]);
        });
        router.add("POST", Api.PREFIX + "SendSlackMessage", ex -> {
            synchronized (messages) {
                messages.add(ex.jsonBody());
            }
            Api.ok(ex, null);
        });
    }
}
