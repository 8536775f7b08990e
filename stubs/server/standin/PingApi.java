/*
 * Ping looks up a charger by Serial or a SIM by Ip while holding the device store's lock. A null
 * result becomes 404, and any other result becomes OK or Unreachable.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Stands in for the Infinity device service's ping (<prefix>Infinity/api/Sirius/Ping): answers
 * from the chargers and SIMs of seed-devices.json as they are now. The Infinity client sends the
 * fixed AccessToken and UserId headers of an InfinityClients entry instead of a login.
 */
final class PingApi {

    static final String PREFIX = "/Infinity/api/";

    private final Store devices;

    PingApi(Store devices) {
        this.devices = devices;
    }

    void register(Router router) {
        router.add("POST", PREFIX + "Sirius/Ping", this::ping);
    }

    /**
     * {serialNumber} or {ipAddress} -> 200 {status: "OK"} when the device answers, 200
     * {status: "Unreachable"} when it is known but does not; HTTP 404 when it is unknown (or a
     * charger that never connected), HTTP 401 without the client's headers.
     */
    private void ping(Exchange ex) throws IOException {
        if (!client(ex.header("AccessToken"), ex.header("UserId"))) {
            ex.sendError(401, "Unauthorized");
            return;
        }
        JsonObject body = ex.jsonBody();
        String serial = Store.str(body, "serialNumber");
        String ip = Store.str(body, "ipAddress");
        Boolean answers;
        synchronized (devices) {
            if (serial != null) {
                JsonObject charger = devices.find("Chargers", "Serial", serial.trim());
                answers = charger == null || !charger.has("Online") ? null : chargerAnswers(charger);
            } else if (ip != null) {
                JsonObject sim = devices.find("Sims", "Ip", ip.trim());
                answers = sim == null ? null : simAnswers(sim);
            } else {
                ex.sendError(400, "serialNumber or ipAddress is required");
                return;
            }
        }
        if (answers == null) {
            ex.sendError(404, "Not found");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", answers ? "OK" : "Unreachable");
        ex.sendJson(200, reply);
    }

    private boolean client(String accessToken, String userId) {
        for (JsonElement item : devices.list("InfinityClients")) {
            JsonObject client = item.getAsJsonObject();
            if (Store.str(client, "AccessToken").equals(accessToken) && Store.str(client, "UserId").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** Online and, when its ICCID names a known SIM, that SIM answers. */
    private boolean chargerAnswers(JsonObject charger) {
        if (!charger.get("Online").getAsBoolean()) {
            return false;
        }
        String iccid = Store.str(charger, "ICCID");
        JsonObject sim = iccid == null || iccid.isEmpty() ? null : devices.find("Sims", "IccId", iccid);
        return sim == null || simAnswers(sim);
    }

    private static boolean simAnswers(JsonObject sim) {
        return "ACTIVE".equals(Store.str(sim, "Status")) && sim.get("Online").getAsBoolean();
    }
}
