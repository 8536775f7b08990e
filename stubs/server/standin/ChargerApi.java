package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stands in for the backend's charger registry: the charger types (GetChargerTypes), registering
 * chargers (AddCharger) and the search by serial number (SearchChargerBySerialnumber). Chargers
 * are seeded from seed-devices.json; the ones added are kept in memory with them.
 */
final class ChargerApi {

    private final Store store;
    private final Store devices;

    ChargerApi(Store store, Store devices) {
        this.store = store;
        this.devices = devices;
    }

    void register(Router router) {
        router.add("GET", Api.PREFIX + "GetChargerTypes", Api.withSession(store, this::chargerTypes));
        router.add("POST", Api.PREFIX + "AddCharger", Api.withSession(store, this::addCharger));
        router.add("POST", Api.PREFIX + "SearchChargerBySerialnumber", Api.withSession(store, this::searchBySerial));
    }

    /** Data[{Description, Id, Type}]. */
    private void chargerTypes(Exchange ex, JsonObject user) throws IOException {
        Api.ok(ex, devices.list("ChargerTypes"));
    }

    /**
     * A JSON array of {ICCID, PCBSerialNumber, Serial, TypeId} -> Data[{ICCID, PCBSerialNumber,
     * Serial, Status, TypeId}], one row per row sent. Status is false for a serial that is
     * empty or already registered (also earlier in the same batch) and for an unknown TypeId.
     */
    private void addCharger(Exchange ex, JsonObject user) throws IOException {
        JsonElement body;
        try {
            body = JsonParser.parseString(new String(ex.body(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || !body.isJsonArray()) {
            Api.reply(ex, "400", "A JSON array of chargers is expected", null);
            return;
        }
        JsonArray data = new JsonArray();
        synchronized (devices) {
            for (JsonElement item : body.getAsJsonArray()) {
                JsonObject row = item.getAsJsonObject();
                String serial = Store.str(row, "Serial");
                String typeId = Store.str(row, "TypeId");
                boolean added = serial != null && !serial.trim().isEmpty()
                        && devices.find("Chargers", "Serial", serial.trim()) == null
                        && devices.find("ChargerTypes", "Id", typeId) != null;
                if (added) {
                    JsonObject charger = new JsonObject();
                    charger.addProperty("Serial", serial.trim());
                    charger.add("PCBSerialNumber", row.get("PCBSerialNumber"));
                    charger.add("ICCID", row.get("ICCID"));
                    charger.addProperty("TypeId", Integer.parseInt(typeId));
                    charger.addProperty("Online", false);
                    charger.addProperty("AddedBy", Store.str(user, "Username"));
                    devices.list("Chargers").add(charger);
                }
                JsonObject reply = new JsonObject();
                reply.add("ICCID", row.get("ICCID"));
                reply.add("PCBSerialNumber", row.get("PCBSerialNumber"));
                reply.add("Serial", row.get("Serial"));
                reply.addProperty("Status", added);
                reply.add("TypeId", row.get("TypeId"));
                data.add(reply);
            }
        }
        Api.ok(ex, data);
    }

    /** {Serial} -> Data[{Serial, ChargerType}] of the chargers whose serial contains it; [] if none. */
    private void searchBySerial(Exchange ex, JsonObject user) throws IOException {
        String serial = Store.str(ex.jsonBody(), "Serial");
        JsonArray data = new JsonArray();
        if (serial != null && !serial.trim().isEmpty()) {
            String wanted = serial.trim().toUpperCase(Locale.ROOT);
            synchronized (devices) {
                for (JsonElement item : devices.list("Chargers")) {
                    JsonObject charger = item.getAsJsonObject();
                    if (Store.str(charger, "Serial").toUpperCase(Locale.ROOT).contains(wanted)) {
                        JsonObject type = devices.find("ChargerTypes", "Id", Store.str(charger, "TypeId"));
                        JsonObject row = new JsonObject();
                        row.add("Serial", charger.get("Serial"));
                        row.addProperty("ChargerType", type == null ? "" : Store.str(type, "Type"));
                        data.add(row);
                    }
                }
            }
        }
        Api.ok(ex, data);
    }
}
