package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the outside incoming-webhook service the app posts its reports to (an https URL
 * built into the app, reached here through WebhookTunnel): every POST under /webhook/ is kept as
 * {Host, Path, Message} and answered with "1"; GET /webhook-console lists what was received.
 */
final class WebhookApi {

    final JsonArray received = new JsonArray();

    void register(Router router) {
        router.addPrefix("/webhook/", this::receive);
        router.add("GET", "/webhook-console", ex -> {
            synchronized (received) {
                ex.send(200, "application/json; charset=utf-8", received.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private void receive(Exchange ex) throws IOException {
        if (!"POST".equals(ex.method())) {
            ex.send(405, null, null);
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("Host", ex.header("Host"));
        message.addProperty("Path", ex.path);
        message.add("Message", JsonParser.parseString(new String(ex.body(), StandardCharsets.UTF_8)));
        synchronized (received) {
            received.add(message);
        }
        ex.send(200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
    }
}
